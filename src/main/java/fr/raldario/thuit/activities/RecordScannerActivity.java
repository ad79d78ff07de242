/*
 * Turns scans from the inherited barcode view, or text typed into a search bar, into a
 * SampleRecord and opens AppointmentActivity with it. barcodeResult routes QR codes by text prefix
 * to one decoder per code kind; other barcodes are checked against the laboratory finess and
 * passed to onBarCodeActivityResult. Decoders either build a record at once or start a
 * PadAsyncTask subclass that fetches a patient or appointment from the server, sometimes falling
 * back to local storage, then calls back into checkPatient, buildRecordFromInfPat or
 * startRecordActivity. The inherited `reading` flag stays set while a scan is in progress and
 * failure paths clear it; startRecordActivity finishes this activity.
 */
package fr.raldario.thuit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeResult;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.ErrorResponse;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.exception.HttpClientErrorResponseException;
import fr.raldario.core.dao.rest.exception.HttpStatusCodeResponseException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.encryption.AES256;
import fr.raldario.core.encryption.EncryptionException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.rest.PatientDaoImpl;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.AlertDialogFactory;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.infpat.FastCovid;
import fr.raldario.thuit.qrcode.result.BiosynexQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.BiosynexQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.InfPatDrvQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.InfPatDrvQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.InfPatQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.InfPatQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.PatTrsChfQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.PatTrsChfQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.PrePadQRCodeParsedResult;
import fr.raldario.thuit.qrcode.result.PrePadQRCodeResultParser;
import fr.raldario.thuit.qrcode.result.ResultParserException;
import fr.raldario.thuit.qrcode.result.RaldarioPatientParsedResult;
import fr.raldario.thuit.qrcode.result.RaldarioPatientResultParser;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.rest.ThuitPatientDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Relies on state inherited from ScannerActivity: the `reading` guard, the accepted format names
 * in mType, the camera view mBarcodeView, the Environment in mEnvironment and the EXTRA_TYPES key.
 */
public class RecordScannerActivity extends ScannerActivity {

    private static final String TAG = "fr.raldario";

    /**
     * Holds the most recent toast so onPause can cancel it; each new toast overwrites the
     * reference.
     */
    private Toast mToast;
    /**
     * Only one progress dialog is tracked at a time: showProgressDialog and
     * showPrePadProgressDialog replace the reference, and hideProgressDialog dismisses it and
     * clears it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Pressing the keyboard's search action treats the typed text as a scanned barcode with verify
     * set to true, so the patient found must be confirmed in a dialog before going on. Returning
     * false for other actions leaves them to the default handling.
     */
    private final TextView.OnEditorActionListener searchAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String barcode = mSearchbar.getText().toString();
                onBarCodeActivityResult(barcode, true);
                return true;
            }
            return false;
        }
    };

    private TextView mSearchbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the inherited setup runs with this layout
        // already in place.
        setContentView(R.layout.activity_patient_scanner);
        super.onCreate(savedInstanceState);
        mSearchbar = findViewById(R.id.patient_scanner_searchbar);
        // Raises the search bar above its sibling views in the layout's drawing order.
        mSearchbar.bringToFront();
        mSearchbar.setOnEditorActionListener(searchAction);
    }

    /**
     * Cancels a pending toast so it does not stay on screen after leaving the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Called for each decoded frame. The `reading` flag drops frames that arrive while an earlier
     * scan is still being handled. Non-QR barcodes of the form "finess#value" are checked against
     * the laboratory's finess: for "123#456" the finess "123" is compared and "456" is passed on.
     * Extra parts are ignored ("a#b#c" passes "b"), and "abc#" splits to one element because
     * String.split drops trailing empty strings, so the whole text is passed on.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        if(reading) {
            //Encore en cours de traitement
            return;
        }
        reading = true;
        String format = result.getBarcodeFormat().name();
        if(mType.contains(format)) {
            // The camera is paused while the code is processed and resumed below; `reading` stays
            // true, so frames are still ignored until a dialog or task clears it.
            mBarcodeView.pause();
            if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                onQrCodeActivityResult(result.getText());
            }
            else {
                String value = result.getText();
                String[] split = value.split("#");
                if(split.length > 1) {
                    String finess = split[0];
                    try {
                        EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(this);
                        // If the laboratory lookup throws, the exception is reported to
                        // Crashlytics and the finess check is skipped, so the value after '#' is
                        // still used.
                        EnterpriseBeans laboratory = enterpriseDao.findByServerPK(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
                        if (!finess.equals(laboratory.getFiness())) {
                            Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess " + finess, RecordScannerActivity.class, "barcodeResult");
                            mToast = Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG);
                            mToast.show();
                            reading = false;
                            mBarcodeView.resume();
                            return;
                        }
                    }
                    catch (DaoException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    value = split[1];
                }
                onBarCodeActivityResult(value, false);
            }
            mBarcodeView.resume();
        }
        else {
            // A format not in mType is ignored and the guard released at once, so the next frame
            // can be read.
            reading = false;
        }
    }

    /**
     * Dispatches on the code's prefix, compared in upper case so "slcpat:" matches too; the
     * original, non-upper-cased text goes to the decoder. The prefixes do not overlap
     * ("SLCINFPAT:" differs from "SLCINFPATDRV:" at the colon), so the order of the tests does not
     * change the result.
     */
    private void onQrCodeActivityResult(String value) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du QRCode scanné " + value, RecordScannerActivity.class, "onQrCodeActivityResult");
        if (value.toUpperCase().startsWith("SLCPAT:") || value.toUpperCase().startsWith("SPATIENT:")) {
            decodePatientQrCode(value);
        }
        else if (value.toUpperCase().startsWith("SLCINFPAT:")) {
            decodeInfPatQrcode(value);
        }
        else if (value.toUpperCase().startsWith("SLCINFPATDRV:")) {
            decodeInfPatDrvQrcode(value);
        }
        else if (value.toUpperCase().startsWith("SLCPATTRSCHF:")) {
            decodePatTrsChfQrcode(value);
        }
        else if (value.toUpperCase().startsWith("SLCPREPAD:")) {
            decodePrePadQrCode(value);
        }
        else if (value.toUpperCase().startsWith("BX:")) {
            decodeBiosynexQrCode(value);
        }
        else {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_unknow, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Accepts the code when the configured laboratory content is null, when it holds no "{finess}"
     * token and equals the code's finess exactly, or when it holds the token and isFinessValid
     * accepts the code's finess. For example, a configured "ABC" accepts a scanned "ABC" and
     * rejects "XYZ". When the params require a laboratory, a code without a finess is rejected as
     * a format error; otherwise a missing finess is accepted.
     */
    private void decodePatientQrCode(String value) {
        try {
            RaldarioPatientParsedResult pr = RaldarioPatientResultParser.parseQRCode(value);
            String prFiness = pr.getLaboratory();
            ThuitParamsBeans params = mEnvironment.getParams();
            String raldarioFiness = params.getQrcodeLaboratoryContent();
            // A null Boolean is treated as false, which selects the branch that tolerates a
            // missing finess.
            if(params.getQrcodePatientLbrtr() != null && params.getQrcodePatientLbrtr()) {
                //Necessite d'un laboratoire
                if(prFiness == null) {
                    //Le QRCode ne contient pas de finess
                    mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
                    mToast.show();
                    reading = false;
                    mBarcodeView.resume();
                }
                else if(raldarioFiness == null || (!raldarioFiness.contains("{finess}") && raldarioFiness.equals(prFiness)) || (raldarioFiness.contains("{finess}") && isFinessValid(prFiness))) {
                    //Le QRCode contient un finess valide
                    showProgressDialog();
                    // The task reports back through checkPatient on success, or clears `reading`
                    // and hides the dialog on failure.
                    new QrcodePatientTask(this, mEnvironment).execute(pr);
                }
                else {
                    //Mauvais finess
                    mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_laboratory, Toast.LENGTH_LONG);
                    mToast.show();
                    reading = false;
                    mBarcodeView.resume();
                }
            }
            else {
                if(prFiness == null ||
                        raldarioFiness == null || (!raldarioFiness.contains("{finess}") && raldarioFiness.equals(prFiness)) || (raldarioFiness.contains("{finess}") && isFinessValid(prFiness))) {
                    //Le QRCode ne contient pas de finess ou un finess valide
                    showProgressDialog();
                    new QrcodePatientTask(this, mEnvironment).execute(pr);
                }
                else {
                    //Mauvais finess
                    mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_laboratory, Toast.LENGTH_LONG);
                    mToast.show();
                    reading = false;
                    mBarcodeView.resume();
                }
            }
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Only allowed when the sampler's phone analysis PK is "0"; the PrePad and both InfPat
     * decoders share this gate. A local appointment whose matching result for this product already
     * has a value is opened at once; otherwise the appointment is fetched from the server by
     * QrcodePreRequestTask, which also handles the waiting time.
     */
    private void decodeBiosynexQrCode(String value) {
        if(!"0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }
        try {
            BiosynexQRCodeParsedResult r = BiosynexQRCodeResultParser.parseQRCode(value);
            AppointmentBeans appointment = getAppointmentWithResult(CatalogDao.DMDIV_TROD_BIOSYNEX, r.getO());
            if(appointment != null) {
                SampleRecordFactory factory = new SampleRecordFactory(this, mEnvironment);
                factory.withAppointment(appointment);
                factory.withTrod(r.getO());
                startRecordActivity(factory.build());
            }
            else {
                showPrePadProgressDialog();
                new QrcodePreRequestTask(this, mEnvironment, CatalogDao.DMDIV_TROD_BIOSYNEX, r.getO()).execute();
            }
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Same flow as the "BX:" decoder, keyed on the PAD catalog id and the code's getNmr() value
     * instead.
     */
    private void decodePrePadQrCode(String value) {
        if(!"0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }
        try {
            PrePadQRCodeParsedResult r = PrePadQRCodeResultParser.parseQRCode(value);
            AppointmentBeans appointment = getAppointmentWithResult(CatalogDao.DMDIV_TROD_PAD, r.getNmr());
            if(appointment != null) {
                SampleRecordFactory factory = new SampleRecordFactory(this, mEnvironment);
                factory.withAppointment(appointment);
                factory.withTrod(r.getNmr());
                startRecordActivity(factory.build());
            }
            else {
                showPrePadProgressDialog();
                new QrcodePreRequestTask(this, mEnvironment, CatalogDao.DMDIV_TROD_PAD, r.getNmr()).execute();
            }
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Returns the locally stored appointment only when one of its results has both this catalog id
     * and this product key and a non-null first value; if no appointment is found, no result
     * matches, or the matching ones have no value yet, it returns null and the caller asks the
     * server. pExternalPk must be non-null, since equals is called on it.
     */
    private AppointmentBeans getAppointmentWithResult(Long pDmdivId, String pExternalPk) {
        AppointmentBeans appointment = new AppointmentDaoImpl(this)
                .findByDmdivResult(mEnvironment, pDmdivId, pExternalPk);
        if(appointment != null) {
            boolean isOver = false;
            for(DmdivResultBeans dmdivResult : appointment.getDmdivResultList()) {
                if(pDmdivId.equals(dmdivResult.getDmdivId()) && pExternalPk.equals(dmdivResult.getProductExternalPk())) {
                    if(dmdivResult.getResultValue1() != null) {
                        isOver = true;
                        break;
                    }
                }
            }
            if(isOver) {
                //Le rendez-vous est terminé
                return appointment;
            }
        }
        return null;
    }

    /**
     * Parses the code, rejects it if too old, then Base64-decodes and AES256-decrypts the payload
     * and reads it as JSON into FastCovid. Any parse, decryption or JSON error shows a toast,
     * releases the guard and resumes scanning.
     */
    private void decodeInfPatDrvQrcode(String value) {

        if(!"0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        InfPatDrvQRCodeParsedResult r;
        try {
            r = InfPatDrvQRCodeResultParser.parseQRCode(value);
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        // toDays truncates, so a code 32 days and 23 hours old gives 32 and is accepted, while 33
        // full days is rejected. A date in the future gives a negative age and passes.
        if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - r.getDate().getTime()) > 32) {
            //Une sécurité supplémentaire, si le fastcovid est trop vieux alors on ne l'importe pas
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_too_old, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }


        FastCovid fastCovid;
        try {
            byte[] data = Base64.decode(r.getData(), Base64.DEFAULT);
            byte[] result = AES256.decode(data, "AES256_KEY_PLACEHOLDER", "AES256_IV_PLACEHOLDER");
            // Builds the text with the platform default charset, which is UTF-8 on Android.
            String decrypted = new String(result);

            ObjectMapper mapper = new ObjectMapper();
            // Jackson throws an IOException on malformed or mismatched JSON, caught with the
            // decryption error below.
            fastCovid = mapper.readValue(decrypted, FastCovid.class);
        }
        catch (IOException | EncryptionException e) {
            //@FIXME Message d'erreur
            mToast = Toast.makeText(this, R.string._edit, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        SampleRecordFactory factory = new SampleRecordFactory(this, mEnvironment);
        factory.withInfPatDrv(fastCovid).withSampler(mEnvironment.getSampler());

        // Only a payload whose exam list contains "94531-1" goes on to test selection; the first
        // match returns, so later entries are not read.
        for (String exm : fastCovid.getExm()) {
            if(exm.equals("94531-1")) {
                buildRecordFromInfPat(factory);
                return;
            }
        }

        //@FIXME gestion les autres exams
        mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_loinc_not_found, Toast.LENGTH_LONG);
        mToast.show();
        reading = false;
        mBarcodeView.resume();
    }

    /**
     * Unlike the DRV variant, the payload is not decrypted here: the parsed code goes to
     * QrcodeInfPatTask, which resolves the appointment locally or on the server.
     */
    private void decodeInfPatQrcode(String value) {

        if(!"0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_analysis_disable, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            return;
        }

        try {
            InfPatQRCodeParsedResult r = InfPatQRCodeResultParser.parseQRCode(value);
            if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - r.getDate().getTime()) > 32) {
                //Une sécurité supplémentaire, si le fastcovid est trop vieux alors on ne l'importe pas
                mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_too_old, Toast.LENGTH_LONG);
                mToast.show();
                reading = false;
                mBarcodeView.resume();
                return;
            }
            showProgressDialog();
            new QrcodeInfPatTask(this, mEnvironment).execute(r);
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Looks up, for each code in the params' covid list, the local analysis for the laboratory and
     * the sample tube id, keeping only those found. testList and labelList are appended together,
     * so a label's index in the picker is also the index of its analysis. No match shows an error,
     * a single match is chosen without asking, and several open a picker.
     */
    private void buildRecordFromInfPat(SampleRecordFactory factory) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.patient_scanner_label_test_picker);

        final List<BiologyAnalysisBeans> testList = new ArrayList<>();
        final List<String> labelList = new ArrayList<>();

        for(String loinc : mEnvironment.getParams().getCovidLoincList()) {
            // The tube id is -337 when the sampler's phone sample PK equals the catalog's phone
            // sample tube constant, and -336 otherwise.
            Long sampleTubeId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? -337L : -336L;
            BiologyAnalysisBeans test = new BiologyAnalysisDaoImpl(this).findByLoinc(mEnvironment, loinc, mEnvironment.getLaboratoryPerformerPK(), sampleTubeId);
            if (test != null) {
                testList.add(test);
                labelList.add(test.getLabel());
            }
        }

        if(labelList.isEmpty()) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_infpat_loinc_not_found, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
            // Also reached from QrcodeInfPatTask after a progress dialog was shown, so the dialog
            // is hidden here too.
            hideProgressDialog();
            return;
        }

        final String[] items = new String[labelList.size()];
        labelList.toArray(items);

        if(items.length == 1) {
            //si il y'a une seule analyse on la selectionne automatique
            factory.withTests(Collections.singleton(testList.get(0)));
            startRecordActivity(factory.build());
            return;
        }

        builder.setItems(items, (dialog, which) -> {
            Set<BiologyAnalysisBeans> selectedBiology = Collections.singleton(testList.get(which));
            factory.withTests(selectedBiology);
            startRecordActivity(factory.build());
        });
        // The picker cannot be dismissed by back or an outside tap; `reading` stays true, so
        // scanning stays blocked until an item is chosen.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * No finess or analysis gate applies; the parsed code goes straight to the server lookup in
     * QrcodePatTrsChfTask.
     */
    private void decodePatTrsChfQrcode(String value) {
        try {
            PatTrsChfQRCodeParsedResult pr = PatTrsChfQRCodeResultParser.parseQRCode(value);
            showProgressDialog();
            new QrcodePatTrsChfTask(this, mEnvironment).execute(pr);
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_qrcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Parses the barcode with the regex from the params and strips every '$' from the extracted
     * IPE, so "$12345$" becomes "12345". When the regex holds a "{finess}" token the barcode must
     * carry a finess that isFinessValid accepts. verify is true for typed input and false for
     * camera scans, and decides whether BarcodeTask asks for confirmation.
     */
    public void onBarCodeActivityResult(String value, boolean verify) {
        Logger.log(LogLevel.DEBUG, this, mEnvironment, "Contenu du code barre scanné " + value, RecordScannerActivity.class, "onQrCodeActivityResult");
        try {
            String regex = mEnvironment.getParams().getIpeBarcodeLaboratoryContent();
            RaldarioPatientParsedResult pr = RaldarioPatientResultParser.parseBarcode(regex, value);
            String ipe = pr.getIpe().replace("$", "");
            String prFiness = pr.getLaboratory();
            if(regex != null && regex.contains("{finess}") && (prFiness == null || !isFinessValid(prFiness))) {
                mToast = Toast.makeText(this, R.string.patient_scanner_error_barcode_laboratory, Toast.LENGTH_LONG);
                mToast.show();
                reading = false;
                mBarcodeView.resume();
                return;
            }
            showProgressDialog();
            new BarcodeTask(this, mEnvironment, verify).execute(ipe);
        }
        catch (ResultParserException e) {
            mToast = Toast.makeText(this, R.string.patient_scanner_error_barcode_format, Toast.LENGTH_LONG);
            mToast.show();
            reading = false;
            mBarcodeView.resume();
        }
    }

    /**
     * Compares the given finess with the laboratory's, treating a null laboratory finess as "", so
     * a null laboratory finess only matches an empty string. A null argument returns true, and so
     * does a failed lookup: the exception is reported and the check does not block the scan.
     */
    private boolean isFinessValid(String prFiness) {
        try {
            EnterpriseDaoImpl enterpriseDao = new EnterpriseDaoImpl(this);
            EnterpriseBeans laboratory = enterpriseDao.findByServerPK(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), EnterpriseBeans.class);
            String finess = laboratory.getFiness() != null ? laboratory.getFiness() : "";
            if (prFiness != null && !prFiness.equals(finess)) {
                Logger.log(LogLevel.INFO, this, mEnvironment, "Mauvais finess " + prFiness, RecordScannerActivity.class, "onQrCodeActivityResult");
                return false;
            }
        }
        catch (DaoException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }

    /**
     * Non-cancelable spinner with the patient search message; replaces any dialog reference still
     * held.
     */
    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.patient_scanner_label_search_patient));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    /**
     * Same spinner as showProgressDialog but with the sample search message, used before the
     * appointment lookup.
     */
    private void showPrePadProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.patient_scanner_label_search_sample));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    /**
     * Safe to call more than once: after the first dismissal the field is null and later calls do
     * nothing.
     */
    private void hideProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Asks for the birthdate only when the patient has one, either as a Date or as a string, and
     * the sampler's patient filter control is BIRTHDAY_MANDATORY or BIRTHDAY_MANDATORY_SKIP;
     * otherwise the record opens directly.
     */
    private void checkPatient(PatientBeans pPatient) {
        if((pPatient.getBirthday() != null || pPatient.getBirthdayString() != null) &&
           (CatalogDao.BIRTHDAY_MANDATORY.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()) ||
            CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()) )) {
            //Patient avec date de naissance alors on vérifie
            checkBirthdate(pPatient);
        }
        else {
            //Patient sans date de naissance ou contrôle désactivé alors on ne demande pas
            startRecordActivity(pPatient);
        }
    }

    /**
     * The dialog offers a skip option only in BIRTHDAY_MANDATORY_SKIP mode. The stored birthdate
     * comes from the string when it parses as yyyyMMdd, falling back to the Date value. Both dates
     * are formatted as yyyyMMdd and compared, so a string "19800131" matches a picked date that
     * formats to "19800131".
     */
    private void checkBirthdate(final PatientBeans pPatient) {
        AlertDialogFactory.createBirthdate(this, CatalogDao.BIRTHDAY_MANDATORY_SKIP.toString().equals(mEnvironment.getSampler().getPatientFilterControlPK()), new AlertDialogFactory.OnBirthdateListener() {
            @Override
            public void onDate(DialogInterface di, Date date) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                // Formatting both dates in UTC means the stored and picked dates are compared
                // against the same day boundaries.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date birthday = null;
                if(pPatient.getBirthdayString() != null) {
                    try {
                        birthday = sdf.parse(pPatient.getBirthdayString());
                    }
                    catch (ParseException e) {
                        birthday = pPatient.getBirthday();
                    }
                }
                else {
                    birthday = pPatient.getBirthday();
                }
                // A missing picked date or a missing stored birthdate counts as a mismatch, so
                // scanning resumes instead of opening the record.
                if(date == null || birthday == null || !sdf.format(birthday).equals(sdf.format(date))) {
                    //La date ne correspond pas à celle attendu
                    mToast = Toast.makeText(RecordScannerActivity.this, R.string.patient_scanner_error_birthdate_no_match, Toast.LENGTH_LONG);
                    mToast.show();
                    hideProgressDialog();
                    reading = false;
                    mBarcodeView.resume();
                    return;
                }
                startRecordActivity(pPatient);
            }

            @Override
            public void onCancel(DialogInterface di) {
                // Cancelling releases the guard and resumes the camera so another code can be
                // scanned.
                di.dismiss();
                hideProgressDialog();
                reading = false;
                mBarcodeView.resume();
            }

            @Override
            public void onSkip(DialogInterface di) {
                // Skipping opens the record without comparing dates; this button is only offered
                // in skip mode.
                startRecordActivity(pPatient);
            }
        }).show();
    }

    /**
     * Builds a record from the current sampler and the patient found, without an appointment.
     */
    private void startRecordActivity(PatientBeans pPatient) {
        SampleRecordFactory factory = new SampleRecordFactory(this, mEnvironment);
        factory.withSampler(mEnvironment.getSampler()).withPatient(pPatient);
        startRecordActivity(factory.build());
    }

    /**
     * Opens AppointmentActivity and finishes this one, so returning does not come back to the
     * scanner; the progress dialog is dismissed last so no dialog stays attached to the finishing
     * activity.
     */
    private void startRecordActivity(SampleRecord pSampleRecord) {
        Intent intent = AppointmentActivity.newInstance(this, pSampleRecord);
        startActivity(intent);
        finish();
        hideProgressDialog();
    }

    /**
     * Stores the accepted format names, as given by BarcodeFormat.name(), under EXTRA_TYPES as a
     * string list.
     */
    public static Intent newInstance(Context pContext, Environment pEnv, Collection<String> pType) {
        Intent intent = new Intent(pContext, RecordScannerActivity.class);
        intent.putStringArrayListExtra(EXTRA_TYPES, new ArrayList<String>(pType));
        return intent;
    }

    /**
     * Being static, the task reaches the activity only by casting getContext(). doIt looks the
     * patient up on the server by external PK; on an HTTP status or connection error it falls back
     * to the local database and throws a DaoException naming the IPE when that also fails. That
     * exception comes from a catch block, so the DaoException handler below does not rewrap it; it
     * only rewraps a DaoException from the server call.
     */
    private static class BarcodeTask extends PadAsyncTask<String, Void, PatientBeans> {

        /**
         * Whether to confirm the patient in a dialog before the birthdate check; set only for text
         * typed into the search bar.
         */
        private boolean mVerify;

        BarcodeTask(final Context pContext, final Environment pEnv, boolean pVerify) {
            super(pContext, pEnv);
            mVerify = pVerify;
        }

        @Override
        protected PatientBeans doIt(String... pPatientExternalPK) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Scan du codebarre pour le patient " + pPatientExternalPK[0], getClass(), "doIt");
                return new PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), pPatientExternalPK[0]);
            }
            catch (HttpStatusCodeException | ResourceAccessException e) {
                //Erreur de connexion, on essaie de rechercher localement
                PatientBeans patient = new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), pPatientExternalPK[0]);
                if(patient == null) {
                    throw new DaoException(getContext().getResources().getString(R.string.patient_scanner_error_ipe, pPatientExternalPK[0]));
                }
                return patient;
            }
            catch (DaoException e) {
                throw new DaoException(getContext().getResources().getString(R.string.patient_scanner_error_ipe_local, getContext().getResources().getString(R.string.app_name), pPatientExternalPK[0]));
            }
        }

        @Override
        protected void onSuccessExecute(PatientBeans result) {
            // Shows name, first name and, when present, the birthdate, formatted with the device
            // date format in UTC. Yes goes on to checkPatient; No releases the guard and hides the
            // progress dialog.
            if(mVerify) {
                String message;
                if(result.getBirthday() == null) {
                    message = getContext().getString(R.string.patient_scanner_label_confirm, result.getName(), result.getFirstName());
                }
                else {
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    message = getContext().getString(R.string.patient_scanner_label_confirm_birthdate, result.getName(), result.getFirstName(), dateFormat.format(result.getBirthday()));
                }
                new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    ((RecordScannerActivity) getContext()).checkPatient(result);
                }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                    ((RecordScannerActivity) getContext()).reading = false;
                    ((RecordScannerActivity) getContext()).hideProgressDialog();
                }).setCancelable(false).create().show();
            }
            else {
                ((RecordScannerActivity) getContext()).checkPatient(result);
            }
        }

        @Override
        protected void onFailExecute(Exception e) {
            String error = getContext().getResources().getString(R.string._error);
            // DaoException messages were built in doIt for the user, so they are shown as they
            // are; any other failure shows the generic error string.
            String message = e instanceof DaoException ? e.getMessage() : error;
            ((RecordScannerActivity) getContext()).reading = false;
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Builds a patient from the QR fields first, then prefers the server record for that IPE. On a
     * connection or HTTP client error it tries the local database, and when nothing is stored it
     * returns the patient built from the code, so the scan still succeeds offline. Other
     * exceptions go to onFailExecute.
     */
    private static class QrcodePatientTask extends PadAsyncTask<RaldarioPatientParsedResult, Void, PatientBeans> {

        QrcodePatientTask(final Context pContext, final Environment pEnv) {
            super(pContext, pEnv);
        }

        @Override
        protected PatientBeans doIt(RaldarioPatientParsedResult... pPatient) throws DaoException, LoginException, UpdateException, ResetException {
            PatientBeans patient = new PatientBeans();
            patient.setName(pPatient[0].getName());
            patient.setFirstName(pPatient[0].getFirstname());
            patient.setBirthName(pPatient[0].getBirthname());
            patient.setSex(pPatient[0].getSex());
            patient.setBirthday(pPatient[0].getBirthDate());
            patient.setBirthdayString(pPatient[0].getBirthdayString());
            patient.setExternalPk(pPatient[0].getIpe());
            Logger.log(LogLevel.INFO, getContext(), getEnvironment(), "Scan du QRCode pour le patient " + patient.getExternalPk(), QrcodePatientTask.this.getClass(), "doIt");
            try {
                return new PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), patient.getExternalPk());
            }
            catch (ResourceAccessException | HttpClientErrorResponseException e) {
                //Erreur côté serveur, on essaie de rechercher localement
                PatientBeans localPatient = new fr.raldario.slc_med_core.dao.sql.PatientDaoImpl(getContext()).findByExternalPK(getEnvironment(), patient.getExternalPk());
                if(localPatient != null) {
                    return localPatient;
                }
                // The patient built from the code is returned with sync set to false, unlike the
                // server and local records returned above.
                patient.setSync(false);
                return patient;
            }
        }

        @Override
        protected void onSuccessExecute(PatientBeans result) {
            ((RecordScannerActivity) getContext()).checkPatient(result);
        }

        @Override
        protected void onFailExecute(Exception e) {
            String error = getContext().getResources().getString(R.string._error);
            String message = e instanceof DaoException ? e.getMessage() : error;
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * An inner class, so it can call buildRecordFromInfPat and startRecordActivity on the activity
     * directly. doIt first looks for a local appointment matching the raw code text and returns it
     * when it already has a sample date; otherwise it asks the server using the code's version and
     * data, then stamps the raw code as origin and the UNFASTING food consumption id.
     */
    private class QrcodeInfPatTask extends PadAsyncTask<InfPatQRCodeParsedResult, Void, AppointmentBeans> {

        QrcodeInfPatTask(Context context, Environment env) {
            super(context, env);
        }

        @Override
        protected AppointmentBeans doIt(InfPatQRCodeParsedResult... pInfPat) throws DaoException, LoginException, UpdateException, ResetException {
            AppointmentBeans appointment = new AppointmentDaoImpl(getContext()).findByFastcovidHash(getEnvironment(), pInfPat[0].getRawValue());
            if(appointment != null && appointment.getDateSample() != null) {
                return appointment;
            }
            appointment = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext()).findByInfPat(getEnvironment(), pInfPat[0].getVersion(), pInfPat[0].getData());
            appointment.setQrcodeOrigin(pInfPat[0].getRawValue());
            appointment.setFoodConsumptionId(CatalogDao.UNFASTING);
            return appointment;
        }

        @Override
        protected void onSuccessExecute(AppointmentBeans result) {
            SampleRecordFactory factory = new SampleRecordFactory(getContext(), getEnvironment());
            factory.withAppointment(result);
            // An appointment that is over or in the WAITING_SAMPLE section opens at once, one with
            // fast status -70196 goes to test selection, and any other status shows an error and
            // releases the guard.
            if(result.isOver() || result.getSection() == AppointmentBeans.Section.WAITING_SAMPLE) {
                //@FIXME mettre un message "Appointment already record"
                startRecordActivity(factory.build());
            }
            else if(result.getFastStatusId().equals(-70196L)) {
                buildRecordFromInfPat(factory);
            }
            else {
                Toast.makeText(getContext(), R.string.patient_scanner_error_qrcode_infpat_unknow, Toast.LENGTH_LONG).show();
                ((RecordScannerActivity) getContext()).reading = false;
                ((RecordScannerActivity) getContext()).hideProgressDialog();
            }
        }

        @Override
        protected void onFailExecute(Exception e) {
            String message;
            // A server error response with a body shows the server's own message; any other
            // exception type is reported as a network failure.
            if (e instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) e).getErrorResponse();
                message = errorResponse != null ? errorResponse.getMessage() : getContext().getResources().getString(R.string.patient_scanner_error_qrcode_infpat_unknow);
            }
            else {
                message = getContext().getResources().getString(R.string.patient_scanner_error_qrcode_infpat_nonetwork);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Fetches the appointment for one catalog id and product key from the server. On success it
     * hides the progress dialog, marks the appointment not over when its matching result has no
     * value yet, sets every analysis's assignment flag to YES and attaches the product key. If the
     * minimum waiting time has passed the record opens at once; otherwise a dialog counts down the
     * remaining seconds and lets the user go on early or give up.
     */
    private class QrcodePreRequestTask extends PadAsyncTask<Void, Void, AppointmentBeans> {

        private Long mDmdivId;
        private String mExternalPk;
        /**
         * Created only when the waiting dialog is shown; both dialog buttons remove its pending
         * callbacks to stop the countdown.
         */
        private Handler mHandler;

        QrcodePreRequestTask(Context context, Environment env, Long dmdivId, String externalPk) {
            super(context, env);
            mDmdivId = dmdivId;
            mExternalPk = externalPk;

        }

        @Override
        protected AppointmentBeans doIt(Void... pVoid) throws DaoException, LoginException, UpdateException, ResetException {
            return new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(getContext()).findByDmdivResult(getEnvironment(), mDmdivId, mExternalPk);
        }

        @Override
        protected void onSuccessExecute(AppointmentBeans pResult) {
            ((RecordScannerActivity) getContext()).hideProgressDialog();
            SampleRecordFactory factory = new SampleRecordFactory(getContext(), getEnvironment());
            for(DmdivResultBeans dmdivResult : pResult.getDmdivResultList()) {
                if(mDmdivId.equals(dmdivResult.getDmdivId()) && mExternalPk.equals(dmdivResult.getProductExternalPk())) {
                    if(dmdivResult.getResultValue1() == null) {
                        // Le rendez-vous n'est pas encore terminer
                        pResult.setOver(false);
                        break;
                    }
                }
            }

            for(AnalysisBeans analysis : pResult.getAnalysisList()) {
                analysis.setRdvAssignId(CatalogDao.YES);
            }
            factory.withAppointment(pResult);
            factory.withTrod(mExternalPk);
            // Seconds until the minimum waiting time ends. With a sample taken at 10:00, a
            // 15-minute minimum and the clock at 10:10:30, this is 270, shown by formatElapsedTime
            // as "04:30".
            long waitingTime = getWaitingTime(pResult, mExternalPk);
            if(waitingTime <= 0) {
                RecordScannerActivity.this.startRecordActivity(factory.build());
            }
            else {
                final String time = DateUtils.formatElapsedTime(waitingTime);
                // Going on before the time is up; the listener set below colours this button red.
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.patient_scanner_label_confirm_waiting_time, time)).setPositiveButton(R.string._yes, (di, i) ->{
                    mHandler.removeCallbacksAndMessages(null);
                    RecordScannerActivity.this.startRecordActivity(factory.build());
                }).setNegativeButton(R.string._no, (di, i) ->{
                    // Giving up only clears `reading`: the progress dialog was already hidden when
                    // the result arrived, and the camera was resumed when the scan was handled.
                    mHandler.removeCallbacksAndMessages(null);
                    ((RecordScannerActivity) getContext()).reading = false;
                }).setCancelable(false).create();
                alertDialog.setOnShowListener( (di) -> {
                    Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextColor(Color.RED);
                });
                alertDialog.show();
                // The handler is assigned before any button can be clicked, so the button
                // listeners always find it set.
                mHandler = new Handler();
                // Met à jour le temps d'attente restant chaque seconde
                mHandler.post(new Runnable() {
                    public void run() {
                        long waitingTime = getWaitingTime(pResult, mExternalPk);
                        String time = DateUtils.formatElapsedTime(waitingTime);
                        alertDialog.setMessage(getContext().getString(R.string.patient_scanner_label_confirm_waiting_time, time));
                        if(waitingTime > 0) {
                            mHandler.postDelayed(this, 1000);
                        }
                    }
                });

            }
        }

        /**
         * Takes the first result whose product key matches, whatever its catalog id, loads its
         * analysis from the local database, adds that analysis's minimum waiting minutes to the
         * appointment's sample date and subtracts the current time. Integer division truncates to
         * whole seconds, and the result is negative once the time has passed. Each countdown tick
         * calls this again and repeats the lookup.
         */
        private long getWaitingTime(AppointmentBeans appointment, String pExternalPk) {
            BiologyAnalysisBeans analysis = null;
            for(DmdivResultBeans dmdivResult : appointment.getDmdivResultList()) {
                if(pExternalPk.equals(dmdivResult.getProductExternalPk())) {
                    analysis = new BiologyAnalysisDaoImpl(RecordScannerActivity.this).findByServerPK(RecordScannerActivity.this.mEnvironment, Long.toString(dmdivResult.getAnalysisId()));
                    break;
                }
            }
            long timeRemaining = (fr.raldario.core.utils.DateUtils.addMinute(appointment.getDateSample(), analysis.getMinimumWaitingTime()).getTime() - System.currentTimeMillis()) / 1000;
            return timeRemaining;
        }

        @Override
        protected void onFailExecute(Exception e) {
            String message;
            // A server error response with a body shows the server's message; anything else is
            // reported as a network failure, and the guard is released either way.
            if (e instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) e).getErrorResponse();
                message = errorResponse != null ? errorResponse.getMessage() : getContext().getResources().getString(R.string.patient_scanner_error_qrcode_sample_unknow);
            }
            else {
                message = getContext().getResources().getString(R.string.patient_scanner_error_qrcode_sample_nonetwork);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }

    /**
     * Resolves a patient on the server from the code's version and data alone, with no local
     * fallback; a patient found goes through the same birthdate check as the other patient codes.
     */
    private class QrcodePatTrsChfTask extends PadAsyncTask<PatTrsChfQRCodeParsedResult, Void, PatientBeans> {

        QrcodePatTrsChfTask(Context context, Environment env) {
            super(context, env);
        }

        @Override
        protected PatientBeans doIt(PatTrsChfQRCodeParsedResult... pPatTrsChf) throws DaoException, LoginException, UpdateException, ResetException {
            return new ThuitPatientDaoImpl(getContext()).findByTrsChf(getEnvironment(), pPatTrsChf[0].getVersion(), pPatTrsChf[0].getData());
        }

        @Override
        protected void onSuccessExecute(PatientBeans result) {
            ((RecordScannerActivity) getContext()).checkPatient(result);
        }

        @Override
        protected void onFailExecute(Exception e) {
            String message;
            // Same error mapping as the other QR tasks, with messages specific to this code kind.
            if (e instanceof HttpStatusCodeResponseException) {
                ErrorResponse errorResponse = ((HttpStatusCodeResponseException) e).getErrorResponse();
                message = errorResponse != null ? errorResponse.getMessage() : getContext().getResources().getString(R.string.patient_scanner_error_qrcode_pattrschf_unknow);
            }
            else {
                message = getContext().getResources().getString(R.string.patient_scanner_error_qrcode_pattrschf_nonetwork);
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            ((RecordScannerActivity) getContext()).reading = false;
            ((RecordScannerActivity) getContext()).hideProgressDialog();
        }
    }
}
