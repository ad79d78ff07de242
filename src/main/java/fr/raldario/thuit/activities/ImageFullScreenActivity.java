package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;

import fr.raldario.thuit.activities.utils.ThuitActivity;

/**
 * Shows a file (an image, or a document of the given extension) full screen.
 * Minimal for now: it only receives the path and the extension.
 */
public class ImageFullScreenActivity extends ThuitActivity {

    public static final String EXTRA_PATH = "fr.raldario.thuit.activities.ImageFullScreenActivity.path";
    public static final String EXTRA_EXTENSION = "fr.raldario.thuit.activities.ImageFullScreenActivity.extension";

    public static Intent newInstance(Context context, String path) {
        return newInstance(context, path, null);
    }

    public static Intent newInstance(Context context, String path, String extension) {
        final Intent intent = new Intent(context, ImageFullScreenActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_EXTENSION, extension);
        return intent;
    }
}
