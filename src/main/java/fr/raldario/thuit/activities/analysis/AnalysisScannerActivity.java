/*
 * Scans a QR code for one biology analysis and links the scanned rapid-test product to the sample
 * record. barcodeResult filters by accepted format and regex, then onQrCodeActivityResult routes
 * SLCPREPAD: and BX: codes by the analysis input mode to a decoder. The decoder runs local checks
 * and then starts a background task that looks the code up in the local store and on the server.
 * If the code is unused, updateRecord writes a result bean into the record and returnAnalysis
 * sends the record back with RESULT_OK. The reading flag and mProgressDialog together decide when
 * the scanner view resumes.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.ScannerActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.qrcode.result.BiosynexQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.BiosynexQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.PrePadQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.PrePadQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.ResultParserException;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.sql.DmdivResultDaoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

public class AnalysisScannerActivity
        extends ScannerActivity {

    /**
     * These keys serve the launch intent, the saved instance state and the result intent alike, so
     * the caller reads the record and analysis back under the same names.
     */
    public static final String EXTRA_RECORD = AnalysisScannerActivity.class.getName() + ".record";
    public static final String EXTRA_ANALYSIS = AnalysisScannerActivity.class.getName() + ".analysis";

    private TextView mSupplier;
    private TextView mAnalysisLabel;
    private TextView mLoinc;
    private Button mReturn;
    private BiologyAnalysisBeans mBiologyAnalysis;
    private SampleRecord mSampleRecord;
    private AlertDialog alertDialog;
    /**
     * Non-null only while a server check is running; barcodeResult keeps reading true and the view
     * paused as long as it is set.
     */
    private ProgressDialog mProgressDialog;

    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_analysis_scanner);
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // On first creation there is no saved state, so the intent extras are read instead; both
        // sources carry the same two keys.
        if (savedInstanceState == null) {
            savedInstanceState = bundle;
        }

        mBiologyAnalysis = (BiologyAnalysisBeans) savedInstanceState.getSerializable(EXTRA_ANALYSIS);
        mSampleRecord = (SampleRecord) savedInstanceState.getSerializable(EXTRA_RECORD);


        mSupplier = findViewById(R.id.analysis_scanner_label);
        mAnalysisLabel = findViewById(R.id.analysis_scanner_analysis_label);
        mLoinc = findViewById(R.id.analysis_scanner_loinc);
        mReturn = findViewById(R.id.analysis_scanner_return);

        CatalogDaoImpl catalogDao = new CatalogDaoImpl(this);
        // The catalog entry is found by the analysis input mode id converted to a string. Its
        // label becomes the supplier text, which is left empty when no entry matches.
        CatalogBeans catalog = catalogDao.findByServerPK(mEnvironment, mBiologyAnalysis.getInputModeResultId().toString());


        mSupplier.setText(catalog != null ? catalog.getLabel() : null);
        mAnalysisLabel.setText(mBiologyAnalysis.getLabel());
        if (mBiologyAnalysis.getLoincCode() != null) {
            mLoinc.setText(String.format("(%s)", mBiologyAnalysis.getLoincCode()));
        }
        // The Return button and the back key both return RESULT_CANCELED with the current record
        // and analysis.
        mReturn.setOnClickListener((v) -> returnAnalysis(RESULT_CANCELED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Builds the launch intent. types holds the barcode format names that barcodeResult accepts,
     * compared through mType against BarcodeFormat.name().
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord, BiologyAnalysisBeans biologyAnalysis, Collection<String> types) {
        Intent intent = new Intent(context, AnalysisScannerActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        intent.putStringArrayListExtra(EXTRA_TYPES, new ArrayList<>(types));
        intent.putExtra(EXTRA_ANALYSIS, biologyAnalysis);
        return intent;
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {

        // Drops callbacks that arrive while one scan is being handled. The flag is released at the
        // end unless a server check has started.
        if (reading) {
            return;
        }
        reading = true;

        // A format outside the accepted list is ignored without pausing the view, and reading
        // falls back to false at the end.
        if (mType.contains(barcodeResult.getBarcodeFormat().name())) {
            mBarcodeView.pause();

            Logger.log(LogLevel.DEBUG, this, this.mEnvironment, "Barcode scanned " + barcodeResult.getResult().toString(),
                    getClass(), "barcodeResult");

            // control shows its own alert when the text fails both patterns. A non-QR barcode
            // whose text happens to match a pattern gets the same format alert here.
            if (control(barcodeResult)) {
                if (barcodeResult.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                    onQrCodeActivityResult(barcodeResult.getText());
                } else {
                    showAlertDialog(getString(R.string.barcode_error_barcode_format));
                }
            }
            // While the server checks a code, its task resumes scanning when it refuses it.
            if (mProgressDialog == null) {
                mBarcodeView.resume();
            }

        }
        // Stays true only while a progress dialog exists. In that case the task callbacks later
        // set it false and resume the view.
        reading = mProgressDialog != null;
    }

    /**
     * retour du qrcode
     *
     * @param qrcode contenu du QrCode
     */
    public void onQrCodeActivityResult(String qrcode) {
        // The prefix is compared case-insensitively and must agree with the input mode. For
        // example, a BX: code scanned for a PAD-mode analysis falls to the format alert and starts
        // no decoding.
        if (qrcode.toUpperCase().startsWith("SLCPREPAD:") && (CatalogDao.INPUT_MODE_DEFFERED_PAD.equals(mBiologyAnalysis.getInputModeResultId())
                || CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO.equals(mBiologyAnalysis.getInputModeResultId()))) {
            decodePrePadQrCode(qrcode);
        } else if (qrcode.toUpperCase().startsWith("BX:") && (CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX.equals(mBiologyAnalysis.getInputModeResultId())
                || CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO.equals(mBiologyAnalysis.getInputModeResultId()))) {
            decodeBiosynexQrCode(qrcode);
        } else {
            showAlertDialog(getString(R.string.barcode_error_barcode_format));
        }
    }

    /**
     * Two local checks run before any network call: the CLT field must equal the environment
     * client ignoring case, and the NMR must not already be a product key in the appointment's
     * results. The duplicate check runs second, so when both fail the toast reports the code as
     * already used.
     */
    private void decodePrePadQrCode(String qrcode) {
        try {
            PrePadQRCodeParsedResult prePadQrCodeResult = PrePadQRCodeResultParser.parseQRCode(qrcode);
            Integer errorString = null;
            if (!prePadQrCodeResult.getClt().equalsIgnoreCase(mEnvironment.getClient())) {
                errorString = R.string.barcode_error_qrcode_labo;
            }
            //test si le code est déjà enregistré
            for (DmdivResultBeans dmdivResultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
                if (prePadQrCodeResult.getNmr().equals(dmdivResultBeans.getProductExternalPk())) {
                    errorString = R.string.barcode_error_qrcode_already_used;
                    break;
                }
            }
            // The progress dialog is created before the task starts, so barcodeResult keeps
            // reading true and the view paused until a task callback runs.
            if (errorString == null) {
                //test du qrcode
                showProgressDialog();
                new QrcodePrePadTask(this, mEnvironment).execute(prePadQrCodeResult);
            } else {
                mToast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                mToast.show();
                this.reading = false;
                this.mBarcodeView.resume();
            }
        } catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.barcode_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            this.reading = false;
            this.mBarcodeView.resume();
        }
    }

    /**
     * The local checks run in order: duplicate, expired at the sample date, then LOINC mismatch.
     * Each later failure overwrites the message. For example, an expired kit with the wrong LOINC
     * code reports only the LOINC error.
     */
    private void decodeBiosynexQrCode(String qrcode) {
        try {
            BiosynexQRCodeParsedResult biosynexQRCodeResult = BiosynexQRCodeResultParser.parseQRCode(qrcode);
            Integer errorString = null;
            //test si le code est déjà enregistré
            for (DmdivResultBeans dmdivResultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
                if (biosynexQRCodeResult.getO().equals(dmdivResultBeans.getProductExternalPk())) {
                    errorString = R.string.barcode_error_qrcode_already_used;
                    break;
                }
            }
            //test si le code est périmé à la date du prélèvement
            if (biosynexQRCodeResult.getD().before(mSampleRecord.getAppointment().getDateSample())) {
                errorString = R.string.barcode_error_qrcode_trod_expired;
            }
            //test si le code correspond au loinc
            if (!biosynexQRCodeResult.getLn().equals(mBiologyAnalysis.getLoincCode())) {
                errorString = R.string.barcode_error_qrcode_loinc;
            }

            if (errorString == null) {
                //test du qrcode
                showProgressDialog();
                new QrcodeBiosynexTask(this, mEnvironment).execute(biosynexQRCodeResult);
            } else {
                mToast = Toast.makeText(this, errorString, Toast.LENGTH_LONG);
                mToast.show();
                this.reading = false;
                this.mBarcodeView.resume();
            }

        } catch (ResultParserException e) {
            Toast.makeText(this, R.string.barcode_error_qrcode_format, Toast.LENGTH_LONG).show();
            this.reading = false;
            this.mBarcodeView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        returnAnalysis(RESULT_CANCELED);
    }

    /**
     * Packs the possibly updated record and the analysis into the result intent and finishes. The
     * caller learns from the result code whether a product was linked.
     */
    private void returnAnalysis(int result) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(AnalysisScannerActivity.EXTRA_RECORD, mSampleRecord);
        bundle.putSerializable(AnalysisScannerActivity.EXTRA_ANALYSIS, mBiologyAnalysis);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(result, intent);
        finish();
    }


    /**
     * Runs the server-side check for a SLCPREPAD code. doIt returns null when the code is already
     * used, and onSuccessExecute turns that null into the already-used toast.
     */
    private class QrcodePrePadTask
            extends PadAsyncTask<PrePadQRCodeParsedResult, Void, PrePadQRCodeParsedResult> {

        QrcodePrePadTask(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected PrePadQRCodeParsedResult doIt(PrePadQRCodeParsedResult... params)
                throws DaoException, LoginException, UpdateException, ResetException {
            PrePadQRCodeParsedResult qrcode = params[0];


            DmdivResultDaoImpl dmdivResultDao = new DmdivResultDaoImpl(getContext());
            // The local store is queried first, so a code already present there never triggers the
            // REST lookup.
            DmdivResultBeans dmdivResultBeans = dmdivResultDao.find(this.getEnvironment(), CatalogDao.DMDIV_TROD_PAD, qrcode.getNmr());

            //test si le code a déjà été utilisé en synchronisant
            if (dmdivResultBeans != null) {
                return null;
            }
            //test si le code a déjà été utilisé
            fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl dmdivResultDaoRest = new fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl(getContext());
            // The same DMDIV id and number are then looked up on the server as a pre-request; any
            // match also counts as already used.
            DmdivResultBeans dmdivResultPreRequestBeans = dmdivResultDaoRest.findByPreRequest(this.getEnvironment(), CatalogDao.DMDIV_TROD_PAD, qrcode.getNmr());
            if (dmdivResultPreRequestBeans != null) {
                return null;
            }
            return qrcode;
        }

        @Override
        protected void onSuccessExecute(PrePadQRCodeParsedResult result) {
            ((AnalysisScannerActivity) getContext()).hideProgressDialog();
            if (result == null) {
                mToast = Toast.makeText(getContext(), R.string.barcode_error_qrcode_already_used, Toast.LENGTH_LONG);
                mToast.show();
                reading = false;
                mBarcodeView.resume();
            } else {
                // A SLCPREPAD code carries only its number, so the batch, model and expiration
                // date are stored as null.
                updateRecord(result.getNmr(), null, null, null);

                returnAnalysis(RESULT_OK);
            }
        }

        @Override
        protected void onFailExecute(Exception exception) {

            // Message selection: an HTTP status error uses the server's message when one is
            // present, and otherwise the generic error. Every other exception, including a
            // DaoException from the local lookup, shows the no-network message.
            String errorMessage = getContext().getResources().getString(R.string._error);
            if (exception instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) exception).getErrorResponse();
                if (errorResponse != null) {
                    errorMessage = errorResponse.getMessage();
                }
            } else {
                errorMessage = getContext().getResources().getString(R.string.barcode_error_qrcode_nonetwork);
            }
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            ((AnalysisScannerActivity) getContext()).hideProgressDialog();
        }
    }


    /**
     * Same flow as QrcodePrePadTask, keyed by the value of getO under the BIOSYNEX DMDIV id.
     */
    private class QrcodeBiosynexTask
            extends PadAsyncTask<BiosynexQRCodeParsedResult, Void, BiosynexQRCodeParsedResult> {

        QrcodeBiosynexTask(Context context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected BiosynexQRCodeParsedResult doIt(BiosynexQRCodeParsedResult... params)
                throws DaoException, LoginException, UpdateException, ResetException {
            BiosynexQRCodeParsedResult qrcode = params[0];

            DmdivResultDaoImpl dmdivResultDao = new DmdivResultDaoImpl(getContext());
            DmdivResultBeans dmdivResultBeans = dmdivResultDao.find(this.getEnvironment(), CatalogDao.DMDIV_TROD_BIOSYNEX, qrcode.getO());

            //test si le code a déjà été utilisé en synchronisant
            if (dmdivResultBeans != null) {
                return null;
            }
            //test si le code a déjà été utilisé
            fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl dmdivResultDaoRest = new fr.raldario.thuit_core.dao.rest.DmdivResultDaoImpl(getContext());
            DmdivResultBeans dmdivResultPreRequestBeans = dmdivResultDaoRest.findByPreRequest(this.getEnvironment(), CatalogDao.DMDIV_TROD_BIOSYNEX, qrcode.getO());
            if (dmdivResultPreRequestBeans != null) {
                return null;
            }
            return qrcode;
        }

        @Override
        protected void onSuccessExecute(BiosynexQRCodeParsedResult result) {
            if (result == null) {
                mToast = Toast.makeText(getContext(), R.string.barcode_error_qrcode_already_used, Toast.LENGTH_LONG);
                mToast.show();
                reading = false;
                mBarcodeView.resume();
                ((AnalysisScannerActivity) getContext()).hideProgressDialog();
            } else {
                // Passes getO, getL, getM and getD positionally as the product key, batch number,
                // product model and expiration date.
                updateRecord(result.getO(), result.getL(), result.getM(), result.getD());

                ((AnalysisScannerActivity) getContext()).hideProgressDialog();
                returnAnalysis(RESULT_OK);
            }
        }

        @Override
        protected void onFailExecute(Exception exception) {

            String errorMessage = getContext().getResources().getString(R.string._error);
            if (exception instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) exception).getErrorResponse();
                if (errorResponse != null) {
                    errorMessage = errorResponse.getMessage();
                }
            } else {
                errorMessage = getContext().getResources().getString(R.string.barcode_error_qrcode_nonetwork);
            }
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            reading = false;
            mBarcodeView.resume();
            ((AnalysisScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Reuses the result bean the record already holds for this analysis, or appends a new one to
     * the appointment's list. A repeated scan therefore overwrites the earlier product data
     * instead of adding a second entry. When the input mode matches neither family, the DMDIV id
     * is left as it was.
     */
    private void updateRecord(String productExternalPk, String batchNumber, String productModel, Date expirationDate) {
        DmdivResultBeans dmdivResultBeans = mSampleRecord.getDmdivResult(mBiologyAnalysis);
        if (dmdivResultBeans == null) {
            dmdivResultBeans = new DmdivResultBeans();
            mSampleRecord.getAppointment().getDmdivResultList().add(dmdivResultBeans);
        }
        if (mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD)
                || mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_PAD_PHOTO)) {
            dmdivResultBeans.setDmdivId(CatalogDao.DMDIV_TROD_PAD);
        } else if (mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX)
                || mBiologyAnalysis.getInputModeResultId().equals(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX_PHOTO)) {
            dmdivResultBeans.setDmdivId(CatalogDao.DMDIV_TROD_BIOSYNEX);
        }
        dmdivResultBeans.setDmdivAnalysisCode(mBiologyAnalysis.getLoincCode());
        dmdivResultBeans.setAppointmentOid(mSampleRecord.getAppointment().getUuid());
        dmdivResultBeans.setAnalysisId(mBiologyAnalysis.getServerId());

        // The result date is the moment of the scan, not the sample date.
        dmdivResultBeans.setResultDate(new Date());
        dmdivResultBeans.setBatchNumber(batchNumber);
        dmdivResultBeans.setProductModel(productModel);
        dmdivResultBeans.setProductExpirationDate(expirationDate);
        dmdivResultBeans.setProductExternalPk(productExternalPk);
    }

    /**
     * Both patterns must match the whole text and are case-sensitive, unlike the prefix test in
     * onQrCodeActivityResult. For example, "SLCPREPAD:NMR:123;CLT:X;;" passes.
     * "SLCPREPAD:NMR:12A;CLT:X;;" fails because NMR allows only digits. A BX code needs "BX:V:", a
     * digit, at least one more character, and a final "//".
     */
    private boolean control(BarcodeResult barcodeResult) {
        String barcode = barcodeResult.getResult().toString();
        Pattern prePadPattern = Pattern.compile("SLCPREPAD:NMR:[0-9]+;CLT:.+;;");
        Pattern biosynexPattern = Pattern.compile("BX:V:[0-9].+//");
        if (prePadPattern.matcher(barcode).matches() || biosynexPattern.matcher(barcode).matches()) {
            return true;
        }
        showAlertDialog(getString(R.string.barcode_error_barcode_format));
        return false;
    }


    /**
     * The message is used as the title and OK only closes the dialog. The reference is kept so
     * onDestroy can dismiss it.
     */
    private void showAlertDialog(String message) {
        this.alertDialog = new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        alertDialog.show();
    }

    private void dismissAlertDialog() {
        if (this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
        }
    }

    /**
     * Made non-cancelable so the user cannot close it while the task runs. Assigning the field is
     * what keeps barcodeResult from resuming the scanner.
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.barcode_scanner_label_checking_qrcode));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }


    /**
     * The field is cleared only when the dialog was showing.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the alert's window does not outlive the activity.
        dismissAlertDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads when savedInstanceState is non-null.
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
        outState.putSerializable(EXTRA_ANALYSIS, mBiologyAnalysis);
    }
}
