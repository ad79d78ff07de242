package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;

import fr.raldario.thuit.activities.utils.ThuitActivity;

/**
 * Takes a photo and returns its file name, relative to getFilesDir(), under EXTRA_FILENAME
 * (AnalysisDmdivResultDialog and AnalysisFragment, request 2).
 * Minimal for now: no photo is taken, so back returns no result.
 */
public class CameraActivity extends ThuitActivity {

    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.CameraActivity.filename";
    public static final String EXTRA_FILTER_ENABLED = "fr.raldario.thuit.activities.CameraActivity.filterEnabled";
    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.CameraActivity.filter";
    public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.CameraActivity.scale";

    public static Intent newInstance(Context context, boolean filterEnabled, FilterActivity.Filter filter, FilterActivity.Scale scale) {
        final Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(EXTRA_FILTER_ENABLED, filterEnabled);
        intent.putExtra(EXTRA_FILTER, filter);
        intent.putExtra(EXTRA_SCALE, scale);
        return intent;
    }
}
