/*
 * Lets the user scan one barcode for a sample record, or mark that barcode as not required, and
 * hands the updated record back to the caller. Each scan is checked against the format list and
 * the optional regex. A QR code must also pass a laboratory check before its number is taken. The
 * number can then be checked for uniqueness locally or on the server, through BarcodeTask. An
 * accepted number replaces any earlier barcode of the same type in the appointment's list, and the
 * activity finishes with RESULT_OK. The shared reading flag stops a new scan from being handled
 * while one is still in progress.
 */
package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.qrcode.result.BarcodeQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.BarcodeQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.ResultParserException;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.dao.sql.BarCodeDaoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

public class BarcodeScannerActivity extends ScannerActivity {

    public static final String EXTRA_BAR_CODE_PARAM = "fr.raldario.thuit.activities.BarcodeScannerActivity.barCodeParam";
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.BarcodeScannerActivity.record";
    public static final String EXTRA_DISPLAY_MANDATORY = "fr.raldario.thuit.activities.BarcodeScannerActivity.displayMandatory";

    private CheckBox mMandatoryCheckBox = null;
    private BarCodeParamBeans mBarCodeParam = null;
    private ProgressDialog mProgressDialog = null;
    private boolean mDisplayMandatory = false;
    private SampleRecord mSampleRecord = null;
    private AlertDialog alertDialog = null;
    private Toast mToast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_barcode_scanner);

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // After a recreation, the saved state replaces the launch extras, so the record keeps any
        // changes made before the activity was destroyed.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        mBarCodeParam = (BarCodeParamBeans) bundle.getSerializable(EXTRA_BAR_CODE_PARAM);
        mDisplayMandatory = bundle.getBoolean(EXTRA_DISPLAY_MANDATORY);
        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        TextView typeTextView = findViewById(R.id.barcode_scan_type);
        mMandatoryCheckBox = findViewById(R.id.barcode_scan_required_checkbox);
        Button returnButton = findViewById(R.id.barcode_scan_return);

        // The checkbox state is set before its listener is attached, so this first setup does not
        // add or remove a barcode.
        if (mDisplayMandatory) {
            mMandatoryCheckBox.setChecked(true);
            BarCodeBeans barCode = mSampleRecord.getBarCode(mBarCodeParam);
            // An existing barcode whose broken-glass flag is YES means "not required", so the box
            // starts unchecked.
            if ((barCode != null) && (CatalogDao.YES.equals(barCode.getBrokenGlassExecuteId()))) {
                mMandatoryCheckBox.setChecked(false);
            }
        } else {
            mMandatoryCheckBox.setVisibility(View.GONE);
        }
        typeTextView.setText(mBarCodeParam.getLabel());

        // Any toggle first removes this type's barcode. Unchecking then adds a placeholder with no
        // number and the flag YES. Re-checking leaves no barcode of this type until a scan
        // succeeds.
        mMandatoryCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            BarCodeBeans barCode = mSampleRecord.getBarCode(mBarCodeParam);
            if (barCode != null) {
                mSampleRecord.getAppointment().getBarcodeList().remove(barCode);
            }

            if (!isChecked) {
                BarCodeBeans newBarcode = new BarCodeBeans();
                newBarcode.setTypePK(mBarCodeParam.getServerPK());
                newBarcode.setBrokenGlassExecuteId(CatalogDao.YES);
                mSampleRecord.getAppointment().getBarcodeList().add(newBarcode);
            }
        });

        returnButton.setOnClickListener(v -> returnClinic());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public static Intent newInstance(Context context, SampleRecord record, BarCodeParamBeans barCodeParam, boolean displayMandatory, Collection<String> types) {
        Intent intent = new Intent(context, BarcodeScannerActivity.class);
        intent.putExtra(EXTRA_RECORD, record);
        // putStringArrayListExtra only accepts an ArrayList, so the collection is copied into one.
        intent.putStringArrayListExtra(EXTRA_TYPES, new ArrayList<>(types));
        intent.putExtra(EXTRA_BAR_CODE_PARAM, barCodeParam);
        intent.putExtra(EXTRA_DISPLAY_MANDATORY, displayMandatory);
        return intent;
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        // The reading flag drops results that arrive while a scan is being handled. Formats
        // outside mType are ignored, and the flag is reset at the end.
        if (!reading) {
            reading = true;
            if (mType.contains(barcodeResult.getBarcodeFormat().name())) {
                mBarcodeView.pause();
                Logger.log(LogLevel.DEBUG, this, mEnvironment, "Barcode scanned " + barcodeResult.getResult().toString(), getClass(), "barcodeResult");
                String barcodetext = null;
                // A failed regex check shows an alert and leaves barcodetext null, so scanning
                // simply resumes. A QR code yields its extracted number, or null if the laboratory
                // check fails.
                if (control(barcodeResult)) {
                    if (barcodeResult.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                        barcodetext = this.onQrCodeActivityResult(barcodeResult.getText());
                    } else {
                        barcodetext = barcodeResult.getText();
                    }
                }

                if (barcodetext != null) {
                    // bit 2: unicity checked on the server, bit 1: unicity checked locally
                    if ((mBarCodeParam.getUnicity() & 2) != 0) {
                        showProgressDialog();
                        new BarcodeTask(this, mEnvironment, barcodetext).execute();
                        // Scanning stays paused until the task refuses the number.
                        return;
                    } else if ((mBarCodeParam.getUnicity() & 1) != 0) {
                        BarCodeDaoImpl barCodeDao = new BarCodeDaoImpl(this);
                        // The count uses the type's server key, so the same number under another
                        // barcode type is not counted here.
                        if (barCodeDao.count(mEnvironment, barcodetext, mBarCodeParam.getServerPK()) >= 1) {
                            showAlertDialog(getString(R.string.barcode_error_code_already_use, barcodetext));
                        } else {
                            updateBarCode(barcodetext);
                            returnClinic();
                        }
                    } else {
                        updateBarCode(barcodetext);
                        returnClinic();
                    }
                }
                mBarcodeView.resume();
            }
            reading = false;
        }
    }

    public String onQrCodeActivityResult(String resultData) {
        return decodeBarCodeQrCode(resultData);
    }

    /**
     * The decoder's failure paths reset reading and resume the camera themselves. barcodeResult
     * then does the same again after the null return.
     */
    private String decodeBarCodeQrCode(String resultData) {
        try {
            BarcodeQRCodeParsedResult qrCodeParsedResult = BarcodeQRCodeResultParser.parseQRCode(resultData);

            String lbrtr = qrCodeParsedResult.getLbrtr();

            String finess = mEnvironment.getParams().getQrcodeLaboratoryContent();

            if (lbrtr != null) {
                // The configured content decides the check. If it is null, any laboratory is
                // accepted. Without the "{finess}" marker it must equal lbrtr exactly, so "ABC"
                // accepts only "ABC". With the marker, lbrtr is compared to the performer
                // enterprise's finess.
                if ((finess == null) || ((!finess.contains("{finess}")) && (finess.equals(lbrtr))) || ((finess.contains("{finess}")) && isFinessValid(lbrtr))) {
                    return qrCodeParsedResult.getNmr();
                } else {
                    mToast = Toast.makeText(this, R.string.barcode_error_qrcode_laboratory, Toast.LENGTH_LONG);
                    mToast.show();
                    reading = false;
                    mBarcodeView.resume();
                }
            } else {
                mToast = Toast.makeText(this, R.string.barcode_error_qrcode_format, Toast.LENGTH_LONG);
                mToast.show();
                reading = false;
                mBarcodeView.resume();
            }
        } catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.barcode_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
        return null;
    }

    /**
     * Returns false only on a mismatch. A DaoException is recorded and the code is still accepted.
     */
    private boolean isFinessValid(String lbrtr) {
        try {
            EnterpriseBeans result = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
            // A missing enterprise finess becomes the empty string, so any non-empty lbrtr then
            // fails the comparison.
            String finessEnt = (result.getFiness() != null) ? result.getFiness() : "";
            if ((lbrtr != null) && (!lbrtr.equals(finessEnt))) {
                Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess " + lbrtr, getClass(), "onQrCodeActivityResult");
                return false;
            }
        } catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        returnClinic();
    }

    /**
     * Every exit, including back, returns RESULT_OK with the record, so checkbox changes made
     * without a scan are also handed back.
     */
    private void returnClinic() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Removing first keeps at most one barcode per type in the list. The flag NO marks the barcode
     * as actually scanned, unlike the placeholder added by the checkbox.
     */
    private void updateBarCode(String number) {
        BarCodeBeans barCode = mSampleRecord.getBarCode(mBarCodeParam);
        if (barCode != null) {
            mSampleRecord.getAppointment().getBarcodeList().remove(barCode);
        }

        BarCodeBeans newBarcode = new BarCodeBeans();
        newBarcode.setTypePK(mBarCodeParam.getServerPK());
        newBarcode.setNumber(number);
        newBarcode.setBrokenGlassExecuteId(CatalogDao.NO);
        mSampleRecord.getAppointment().getBarcodeList().add(newBarcode);
    }

    /**
     * matches() requires the whole text to fit the pattern, not just a part of it. A null regex
     * accepts every code, and the pattern is compiled again on each scan.
     */
    private boolean control(BarcodeResult result) {
        String text = result.getResult().toString();

        if (mBarCodeParam.getRegEx() != null) {
            Pattern pattern = Pattern.compile(mBarCodeParam.getRegEx());
            if (!pattern.matcher(text).matches()) {
                showAlertDialog(getString(R.string.barcode_error_barcode_format));
                return false;
            }
        }

        return true;
    }

    private void showAlertDialog(String message) {
        // The message is shown as the dialog title. The field keeps only the latest dialog, which
        // is the one onDestroy dismisses.
        alertDialog = new AlertDialog.Builder(this).setTitle(message).setPositiveButton(android.R.string.ok, null).create();
        alertDialog.show();
    }

    /**
     * Dismissing here keeps the dialog's window from outliving the destroyed activity.
     */
    private void dismissAlertDialog() {
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.barcode_scanner_label_checking_barcode));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
            // Clearing the reference lets showProgressDialog create a fresh dialog for the next
            // server check.
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        dismissAlertDialog();

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
        outState.putSerializable(EXTRA_BAR_CODE_PARAM, mBarCodeParam);
        // The boolean is stored boxed as a Serializable, and onCreate reads it back with
        // getBoolean.
        outState.putSerializable(EXTRA_DISPLAY_MANDATORY, mDisplayMandatory);
    }

    /**
     * Checks on the server whether a scanned number is already in use for this barcode type, and
     * resets reading itself on each outcome except acceptance.
     */
    private class BarcodeTask extends PadAsyncTask<Void, Void, Boolean> {

        private String mNumber;

        BarcodeTask(Context context, Environment environment, String number) {
            super(context, environment);
            mNumber = number;
        }

        /**
         * Returns true when the number is already used. It checks the server lookup by server id
         * first, then a local count by server key, so a number saved only on this device is also
         * refused.
         */
        @Override
        protected Boolean doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
            fr.raldario.thuit_core.dao.rest.BarCodeDaoImpl barCodeDao = new fr.raldario.thuit_core.dao.rest.BarCodeDaoImpl(getContext());
            BarCodeBeans result = barCodeDao.find(getEnvironment(), mBarCodeParam.getServerId(), mNumber);
            if (result != null) {
                return true;
            } else {
                BarCodeDaoImpl barCodeDaoLocal = new BarCodeDaoImpl(getContext());
                if (barCodeDaoLocal.count(BarcodeScannerActivity.this.mEnvironment, mNumber, mBarCodeParam.getServerPK()) >= 1) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onSuccessExecute(Boolean result) {
            // A used number shows an alert and resumes scanning. A free number is stored and the
            // activity finishes with the record.
            if (result) {
                showAlertDialog(getString(R.string.barcode_error_code_already_use, mNumber));
                reading = false;
                mBarcodeView.resume();
                ((BarcodeScannerActivity) getContext()).hideProgressDialog();
            } else {
                updateBarCode(mNumber);
                ((BarcodeScannerActivity) getContext()).hideProgressDialog();
                returnClinic();
            }
        }

        @Override
        protected void onFailExecute(Exception exception) {
            String message = getContext().getResources().getString(R.string._error);
            // An HTTP error carrying an ErrorResponse shows the server's message, and one without
            // it shows the generic error. Any other exception is reported as no network. In every
            // case no barcode is stored and scanning resumes.
            if (exception instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) exception).getErrorResponse();
                if (errorResponse != null) {
                    message = errorResponse.getMessage();
                }
            } else {
                message = getContext().getResources().getString(R.string.barcode_error_qrcode_nonetwork);
            }

            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            ((BarcodeScannerActivity) getContext()).hideProgressDialog();
        }

    }

}
