/*
 * Reads the analysis serialized in the launching intent and fills one TextView with lines built
 * from string resources. The lines are the codes, then the comma-joined tube labels, then the
 * waiting time when present. newInstance builds that intent; it also adds the environment, which
 * onCreate does not read.
 */
package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;

/**
 * The details of one catalogue analysis (AnalysisPagerActivity, AnalysisFragment): its label as
 * title, its codes, the tubes it is sampled in and the minimum waiting time before its result.
 */
public class AnalysisDetailActivity extends ThuitActivity {

    public static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.environment";
    public static final String EXTRA_ANALYSIS = "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.analysis";

    public static Intent newInstance(Context context, Environment environment, BiologyAnalysisBeans analysis) {
        final Intent intent = new Intent(context, AnalysisDetailActivity.class);
        intent.putExtra(EXTRA_ENVIRONMENT, environment);
        intent.putExtra(EXTRA_ANALYSIS, analysis);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_detail);
        // Expects the intent built by newInstance; the analysis is read from its extra on every
        // creation.
        final BiologyAnalysisBeans analysis = (BiologyAnalysisBeans) getIntent().getSerializableExtra(EXTRA_ANALYSIS);
        setTitle(analysis.getLabel());

        final StringBuilder tubes = new StringBuilder();
        for (BiologicalAnalysisTubeBeans tube : analysis.getTubeList()) {
            // A separator goes before each label except the first, so tubes A, B, C give "A, B, C"
            // and no tubes give an empty string.
            tubes.append(tubes.length() > 0 ? ", " : "").append(tube.getTube().getLabel());
        }
        final StringBuilder text = new StringBuilder(getString(R.string.analysis_detail_label_code, analysis.getCode(), analysis.getLoincCode()));
        text.append('\n').append(getString(R.string.analysis_detail_label_tubes, tubes));
        // Without a minimum waiting time, the third line is left out entirely.
        if (analysis.getMinimumWaitingTime() != null) {
            text.append('\n').append(getString(R.string.analysis_detail_label_waiting_time, analysis.getMinimumWaitingTime()));
        }
        ((TextView) findViewById(R.id.analysis_detail_text)).setText(text);
    }
}
