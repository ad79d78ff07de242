/*
 * Callback through which the dialog asks its host to display a photo full screen.
 */
package fr.raldario.thuit.activities.analysis;

import java.io.File;

public interface AnalysisDmdivResultDialogListener {

    void onFullScreen(File file);
}
