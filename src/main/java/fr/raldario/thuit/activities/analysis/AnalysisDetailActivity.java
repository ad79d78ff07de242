package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.Intent;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;

/**
 * Shows an analysis of the catalogue.
 * Minimal for now: it only receives the environment and the analysis.
 */
public class AnalysisDetailActivity extends ThuitActivity {

    public static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.environment";
    public static final String EXTRA_ANALYSIS = "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.analysis";

    public static Intent newIntance(Context context, Environment environment, BiologyAnalysisBeans analysis) {
        final Intent intent = new Intent(context, AnalysisDetailActivity.class);
        intent.putExtra(EXTRA_ENVIRONMENT, environment);
        intent.putExtra(EXTRA_ANALYSIS, analysis);
        return intent;
    }
}
