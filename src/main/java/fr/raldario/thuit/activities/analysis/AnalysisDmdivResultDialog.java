/*
 * Builds and runs a non-cancelable alert dialog for entering one biology analysis result, either a
 * COVID result chosen from catalog buttons or a typed numeric value, optionally backed by a photo.
 * The caller configures title and buttons on the builder first, then show() creates the dialog and
 * reveals only the sections that the result type and input mode call for. Button clicks, text
 * edits and setNewEnclosure write the shared fields mNewCovidResultId, mNumResult and
 * mNewEnclosure, and each write re-checks whether the positive button may be enabled. Photo
 * capture goes through a camera permission check and a camera activity started with request code
 * 2.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.CameraActivity;
import fr.raldario.thuit.activities.FilterActivity;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

import java.io.File;
import java.util.List;

import pl.tajchert.nammu.PermissionCallback;

public class AnalysisDmdivResultDialog {

    /** Dmdiv activity */
    private final Activity mActivity;
    /**
     * When non-null, the camera activity is started from this fragment instead of the activity, so
     * the capture result is delivered to it.
     */
    private final Fragment mFragment;
    /** Builder */
    private final AlertDialog.Builder mBuilder;
    /** Dialog */
    private AlertDialog mDialog;

    /** Dmdiv context */
    private final Context mContext;
    /** Environnement */
    private final Environment mEnvironment;
    /** Prestation */
    private final BiologyAnalysisBeans mBiologyAnalysis;
    /** Dmdiv result */
    private final DmdivResultBeans mDmdivResult;

    /**
     * Holds the rows of COVID result buttons; updateResult finds each button here by its tag.
     */
    private LinearLayout mInputCatLayout;
    /**
     * Loaded only in showCovidResult and iterated by updateResult, so updateResult must not run
     * before showCovidResult.
     */
    private List<CatalogBeans> mCovidResultCatalogs;

    /**
     * Photo taken during this session; it takes precedence over the stored result's enclosure when
     * resolving the file to show.
     */
    private EnclosureBeans mNewEnclosure;
    /**
     * Server id of the last clicked COVID button; stays null until a click, and updateResult then
     * falls back to the stored value.
     */
    private Long mNewCovidResultId;
    /**
     * Numeric result text; seeded from the stored value in show() and replaced on every edit,
     * becoming "" when the field is cleared.
     */
    private String mNumResult;

    /**
     * Must be set before the full-screen button is tapped, because that button's click handler
     * calls it directly.
     */
    private AnalysisDmdivResultDialogListener mListener;

    /**
     * Only stores the dependencies and creates the builder; no views exist until show() runs.
     */
    public AnalysisDmdivResultDialog(Activity activity, Fragment fragment,
                                     Context context, Environment environment,
                                     BiologyAnalysisBeans biologyAnalysis, DmdivResultBeans dmdivResult) {
        this.mActivity = activity;
        this.mFragment = fragment;
        this.mBuilder = new AlertDialog.Builder(activity);
        this.mContext = context;
        this.mEnvironment = environment;
        this.mBiologyAnalysis = biologyAnalysis;
        this.mDmdivResult = dmdivResult;
    }

    public EnclosureBeans getNewEnclosure() {
        return mNewEnclosure;
    }

    /**
     * Must be called after show(), since updateEnclosure looks up views inside mDialog; it then
     * marks the photo as taken and may enable validation.
     */
    public void setNewEnclosure(EnclosureBeans enclosureBeans) {
        mNewEnclosure = enclosureBeans;
        updateEnclosure();
    }

    public void setListener(AnalysisDmdivResultDialogListener listener) {
        mListener = listener;
    }

    /**
     * Returns only a clicked id; it stays null when the dialog merely preselected a stored result.
     */
    public Long getCovidResultId() {
        return mNewCovidResultId;
    }

    public String getNumResult() {
        return mNumResult;
    }

    public void show() {
        mBuilder.setView(R.layout.dialog_analysis_dmdiv_result);
        mBuilder.setCancelable(false);
        // The dialog takes the title and buttons set on the builder so far; later builder calls do
        // not change it.
        mDialog = mBuilder.create();

        // Keeps the soft keyboard hidden when the dialog opens, even though the numeric section
        // holds an EditText.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Showing comes first because an AlertDialog's content views and buttons can only be
        // looked up once it is shown.
        mDialog.show();

        // Affichage informations prestation
        showInfo();
        // The camera section is set up before the result section, so a stored photo is already
        // marked when result buttons evaluate validation.
        showCamera();

        // Other result types show neither input section, so the positive button keeps the state
        // showInfo and showCamera left it in.
        if (CatalogDao.RESULT_COVID.equals(mBiologyAnalysis.getResultId())) {
            showCovidResult();
        } else if (CatalogDao.RESULT_NUM.equals(mBiologyAnalysis.getResultId())) {
            if (mDmdivResult != null) {
                // Seeding mNumResult lets the validation checks count a value that was entered
                // earlier.
                mNumResult = mDmdivResult.getResultValue1();
            }

            showNumResult();
        }
    }

    /**
     * Requires a positive button to have been set before show(), since it disables that button
     * until a result is entered.
     */
    private void showInfo() {
        TextView externalPk = mDialog.findViewById(R.id.dialog_analysis_external_id);
        TextView labelView = mDialog.findViewById(R.id.dialog_analysis_label);
        TextView loincView = mDialog.findViewById(R.id.dialog_analysis_loinc);

        if (mDmdivResult != null && mDmdivResult.getProductExternalPk() != null) {
            // For an external key of 42 the line reads "ID 42"; with no stored result or key the
            // line is hidden.
            externalPk.setText(String.format("ID %s", mDmdivResult.getProductExternalPk()));
        } else {
            externalPk.setVisibility(View.GONE);
        }

        labelView.setText(mBiologyAnalysis.getLabel());

        // With no LOINC code the view keeps its layout default text.
        if (mBiologyAnalysis.getLoincCode() != null) {
            loincView.setText(String.format("(%s)", mBiologyAnalysis.getLoincCode()));
        }

        // Désactivation du bouton valider
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private void showCovidResult() {
        RelativeLayout covidLayout = mDialog.findViewById(R.id.dialog_analysis_covid_result_layout);
        covidLayout.setVisibility(View.VISIBLE);

        mInputCatLayout = mDialog.findViewById(R.id.dialog_analysis_input_cat);

        LinearLayout row = null;
        CatalogDaoImpl catalogDao = new CatalogDaoImpl(mContext);
        mCovidResultCatalogs = catalogDao.findByType(mEnvironment, CatalogDao.TYPE_COVID_RESULT);
        // Buttons go two per row: a new row starts at each even index, so five entries give rows
        // at i = 0, 2 and 4, the last holding a single button.
        for (int i = 0; i < mCovidResultCatalogs.size(); i++) {
            CatalogBeans covidResultCat = mCovidResultCatalogs.get(i);

            Button button = new Button(mActivity);
            LinearLayout.LayoutParams buttonlayoutParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            buttonlayoutParams.setMargins(8, 8, 8, 8);
            button.setLayoutParams(buttonlayoutParams);

            // Deux boutons par ligne
            if ((i & 1) == 0) {
                row = new LinearLayout(mActivity);
                row.setWeightSum(2);
                LinearLayout.LayoutParams rowlayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(rowlayoutParams);
                mInputCatLayout.addView(row);
            }

            button.setText(covidResultCat.getLabel());
            button.setSelected(false);
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(ContextCompat.getColor(mActivity, R.color.constant_mandatory_gradient));
            button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // The server id tag is what updateResult uses to find this button again with
            // findViewWithTag.
            button.setTag(covidResultCat.getServerId());
            button.setOnClickListener(v -> {
                mNewCovidResultId = covidResultCat.getServerId();
                updateResult();
            });

            row.addView(button);
        }

        // Si un résultat existe déjà
        if (mDmdivResult != null && mDmdivResult.getResultValue1() != null) {
            updateResult();
        }
    }

    private void showCamera() {
        RelativeLayout cameraLayout = mDialog.findViewById(R.id.dialog_analysis_camera_layout);

        // Si saisie avec photo
        if (mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO)) {
            ImageButton camera_button = mDialog.findViewById(R.id.dialog_analysis_camera_button);
            TextView camera_info = mDialog.findViewById(R.id.dialog_analysis_camera_info);

            // Both the icon and its label start the capture flow.
            camera_button.setOnClickListener(v -> takePhoto());
            camera_info.setOnClickListener(v -> takePhoto());

            // Si enclosure existe déjà
            if (mDmdivResult != null && mDmdivResult.getEnclosure() != null) {
                updateEnclosure();
            }
        } else {
            // Non-photo modes hide the whole camera area.
            cameraLayout.setVisibility(View.GONE);
        }
    }

    private void showNumResult() {
        RelativeLayout numLayout = mDialog.findViewById(R.id.dialog_analysis_num_result_layout);
        numLayout.setVisibility(View.VISIBLE);

        EditText numInput = mDialog.findViewById(R.id.dialog_analysis_input_num);
        if (mDmdivResult != null && mDmdivResult.getResultValue1() != null) {
            // The text is set before the watcher is attached, so prefilling triggers no callback;
            // mNumResult was already seeded in show().
            numInput.setText(mDmdivResult.getResultValue1());
        }
        numInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit replaces mNumResult and re-checks the button, so clearing the field
                // disables validation.
                mNumResult = s.toString();
                updateNumResultOkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });

        // Evaluates the button once for the prefilled value, since setText ran before the watcher
        // existed.
        updateNumResultOkButton();
    }

    /**
     * Enables the positive button only for a non-empty value, plus a new or stored photo in photo
     * modes; for example, typing "12" in a photo mode with no photo leaves it disabled.
     */
    private void updateNumResultOkButton() {
        // Si saisie avec photo
        if (mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO)) {
            // Activation bouton si une photo existe déjà ou vient d'être prise
            if (mNewEnclosure != null ||
                    (mDmdivResult != null && mDmdivResult.getEnclosure() != null)) {
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!(mNumResult == null || mNumResult.isEmpty()));
            } else {
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        } else {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!(mNumResult == null || mNumResult.isEmpty()));
        }
    }

    /**
     * Requests camera permission first; capture starts only from the granted callback.
     */
    public void takePhoto() {
        PermissionRequest.checkCameraPermission(mActivity, R.string.permission_label_camera_rationale_photo, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                ThuitParamsBeans.PrescriptionFilter prescriptionFilter = mEnvironment.getParams().getPrescriptionFilter();
                FilterActivity.Filter filter;
                // Maps the configured prescription filter to the camera filter; any value other
                // than BLACK_WHITE and GREYSCALE falls back to ORIGINAL.
                switch (prescriptionFilter) {
                    case BLACK_WHITE:
                        filter = FilterActivity.Filter.BLACK_WHITE;
                        break;

                    case GREYSCALE:
                        filter = FilterActivity.Filter.GREYSCALE;
                        break;

                    default:
                        filter = FilterActivity.Filter.ORIGINAL;
                        break;
                }

                Intent intent = CameraActivity.newInstance(mContext,
                        true, filter, FilterActivity.Scale.SCALE4);

                // Request code 2 identifies this capture in the host's activity result handling.
                if (mFragment == null) {
                    mActivity.startActivityForResult(intent, 2);
                } else {
                    mFragment.startActivityForResult(intent, 2);
                }
            }

            @Override
            public void permissionRefused() {
                // Refusal only shows a message; the dialog state is left unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(R.string.permission_error_camera))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();

            }
        });
    }

    /**
     * Marks the photo as present, wires the full-screen button to the resolved file, and may
     * enable validation.
     */
    private void updateEnclosure() {
        TextView camera_info = mDialog.findViewById(R.id.dialog_analysis_camera_info);
        camera_info.setText(R.string.analysis_dialog_photo_taken);
        camera_info.setTextColor(ContextCompat.getColor(mActivity, R.color.neutral));

        // Affichage bouton plein écran
        ImageView fullscreen_button = mDialog.findViewById(R.id.dialog_analysis_fullscreen_button);

        // Both sources are resolved relative to the app's private files directory; if neither has
        // a link, file stays null and null is what the listener receives.
        File file = null;
        if (mNewEnclosure != null) {
            file = new File(mContext.getFilesDir(), mNewEnclosure.getLink());
        } else if (mDmdivResult != null && mDmdivResult.getEnclosure() != null && mDmdivResult.getEnclosure().getLink() != null) {
            file = new File(mContext.getFilesDir(), mDmdivResult.getEnclosure().getLink());
        }

        // A separate variable is needed because the lambda can capture only an effectively final
        // local.
        File finalFile = file;
        fullscreen_button.setOnClickListener(v -> {
            mListener.onFullScreen(finalFile);
        });
        fullscreen_button.setVisibility(View.VISIBLE);

        // Any chosen or stored result, with a photo now present, enables validation. A typed
        // value replaces the stored one, so an emptied field keeps it disabled.
        if (mNumResult != null ? !mNumResult.isEmpty() : mNewCovidResultId != null ||
                (mDmdivResult != null && mDmdivResult.getResultValue1() != null)) {
            // This step can only enable; when the condition is false the button keeps whatever
            // state it had.
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Resolves the effective COVID id, the clicked one or else the stored value read as a Long,
     * then restyles every button so exactly the matching one looks selected.
     */
    private void updateResult() {
        Long newCovidResultId = mNewCovidResultId;
        if (newCovidResultId == null) {
            if (mDmdivResult != null && mDmdivResult.getResultValue1() != null) {
                // For a stored value of "7" with no click, the button tagged 7 becomes the
                // selected one.
                newCovidResultId = Long.parseLong(mDmdivResult.getResultValue1());
            } else {
                newCovidResultId = null;
            }
        }

        for (CatalogBeans covidResultCat : mCovidResultCatalogs) {
            // findViewWithTag compares tags with equals, so a Long server id matches the tag set
            // in showCovidResult.
            Button button = mInputCatLayout.findViewWithTag(covidResultCat.getServerId());
            // With no resolved id, equals is false for every entry and all buttons show as
            // unselected.
            if (covidResultCat.getServerId().equals(newCovidResultId)) {
                button.setSelected(true);
                button.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.neutral));
                button.setTextColor(Color.WHITE);
                button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_checkbox_checked, 0, 0, 0);
            } else {
                button.setSelected(false);
                button.setTextColor(ContextCompat.getColor(mActivity, R.color.neutral));
                button.setBackgroundColor(Color.WHITE);
                button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        // Si saisie avec photo
        if (mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO) ||
                mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO)) {

            // Activation bouton si une photo existe déjà ou vient d'être prise
            if (mNewEnclosure != null ||
                    (mDmdivResult != null && mDmdivResult.getEnclosure() != null)) {
                // In photo modes without any photo the button is left as it is rather than
                // disabled.
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        } else {
            mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * Affects the dialog only when called before show(), since show() builds from the builder.
     */
    public void setTitle(CharSequence title) {
        mBuilder.setTitle(title);
    }

    public void setTitle(@StringRes int titleId) {
        mBuilder.setTitle(titleId);
    }

    /**
     * Returns the builder for chaining; it must be called before show(), where showInfo expects
     * the positive button to exist.
     */
    public AlertDialog.Builder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        return mBuilder.setPositiveButton(textId, listener);
    }

    /**
     * Like the positive button, this only takes effect if called before show().
     */
    public AlertDialog.Builder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
        return mBuilder.setNegativeButton(textId, listener);
    }
}
