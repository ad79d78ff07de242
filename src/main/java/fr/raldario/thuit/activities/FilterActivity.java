package fr.raldario.thuit.activities;

import fr.raldario.thuit.activities.utils.ThuitActivity;

/**
 * Applies a filter and a scale to a photo taken by CameraActivity.
 * Minimal for now: only the filter and scale choices the callers pass.
 */
public class FilterActivity extends ThuitActivity {

    public enum Filter { ORIGINAL, BLACK_WHITE, GREYSCALE }

    public enum Scale { SCALE4 }
}
