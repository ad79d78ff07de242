/*
 * Wraps an AlertDialog.Builder around an inflated comment layout. The constructor fills the
 * shortcut row. The caller then sets the title and buttons through the forwarding methods, calls
 * show, and reads the typed text from getInput in its button listener. Each setter must come
 * before show, because the builder applies only what it already holds.
 */
package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.databinding.DialogAnalysisCommentBinding;

/**
 * Asks for a comment on an analysis. Each of the analysis's value choices ('#'-separated) is a
 * shortcut button that puts its text in the input.
 */
public class AnalysisCommentDialog {

    private final AlertDialog.Builder mBuilder;
    private final DialogAnalysisCommentBinding mBinding;

    public AnalysisCommentDialog(Context context, BiologyAnalysisBeans biologyAnalysis) {
        mBuilder = new AlertDialog.Builder(context);
        mBinding = DialogAnalysisCommentBinding.inflate(LayoutInflater.from(context));
        mBuilder.setView(mBinding.getRoot());
        // Back and outside touches do not close the dialog; only its buttons do.
        mBuilder.setCancelable(false);
        // Example: "Normal# Hemolyzed ##" yields two buttons, "Normal" and "Hemolyzed"; pieces
        // that are blank once trimmed make no button.
        for (String choice : biologyAnalysis.getValueChoice().split("#")) {
            if (!choice.trim().isEmpty()) {
                final Button shortcut = new Button(context);
                shortcut.setText(choice.trim());
                // Replaces the whole input text rather than appending to it.
                shortcut.setOnClickListener(v -> mBinding.analysisCommentInput.setText(choice.trim()));
                mBinding.analysisCommentInputShortcut.addView(shortcut);
            }
        }
    }

    public EditText getInput() {
        return mBinding.analysisCommentInput;
    }

    public void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    public void setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setPositiveButton(textId, listener);
    }

    public void setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        mBuilder.setNegativeButton(textId, listener);
    }

    public void show() {
        // Each call builds and shows a new dialog from the same builder.
        mBuilder.show();
    }
}
