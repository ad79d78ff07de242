/*
 * Tests how RecordScannerActivity handles scanned barcodes, QR codes and typed identifiers against
 * a TestServer. setUp makes AsyncTasks run on the calling thread and grants the camera permission.
 * It also stores a sampler and params in the environment, and saves a laboratory enterprise and a
 * COVID analysis in the local database. Each test queues server answers with mServer.answer,
 * builds the screen with start and feeds it text through scan or the search bar. It then expects
 * either a toast with nothing started (refused), or an AppointmentActivity started with a
 * SampleRecord while the scanner finishes (opened). mServer.requests holds the requests the screen
 * sent.
 */
package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import fr.raldario.core.TestServer;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.PatientDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

@RunWith(RobolectricTestRunner.class)
public class RecordScannerActivityTest {

    /**
     * The sampler JSON is left open so a test can append fields before the closing brace. setUp
     * closes it at once, while the birth date tests append patientFilterControlPK first.
     */
    private static final String SAMPLER = "{'serverPK':'S1','laboratoryPerformerPK':'L1','phoneAnalysisPK':'0'";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private TestServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        // Running AsyncTasks inline means the single looper idle after a scan covers both the
        // server call and the UI work that follows it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        mServer = new TestServer();
        mEnvironment = mServer.environment();
        mEnvironment.setSampler(bean(SAMPLER + "}", SamplerBeans.class));
        // Judging by the tests, '{finess}' ties scanned codes to the finess of the sampler's
        // laboratory: codes with 330000001, the finess saved for L1, are accepted and 440000002 is
        // refused. covidLoincList holds the LOINC code of the analysis saved below.
        mEnvironment.setParams(bean("{'qrcodeLaboratoryContent':'{finess}','covidLoincList':['94309-2']}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
        new EnterpriseDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'L1','finess':'330000001'}", EnterpriseBeans.class));
        // the COVID test of the laboratory, in standard tubes, with a 15 minutes reading time
        new BiologyAnalysisDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'5','serverId':5,'loincCode':'94309-2','platform':'#L1#',"
                + "'minimumWaitingTime':15,'tubeList':[{'tube':{'formId':-336}}]}", BiologyAnalysisBeans.class));
    }

    /**
     * Reinstalls mEnvironment on the application before each build, so a second screen in the same
     * test reads the same environment, including a sampler replaced after setUp.
     */
    private RecordScannerActivity start() {
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
        // Only CODE_128 and QR_CODE are passed as the formats the scanner accepts.
        return Robolectric.buildActivity(RecordScannerActivity.class,
                RecordScannerActivity.newInstance(mContext, mEnvironment, Arrays.asList("CODE_128", "QR_CODE"))).setup().get();
    }

    private static void scan(RecordScannerActivity pActivity, String pText, BarcodeFormat pFormat) {
        // The Result has null raw bytes and points; only its text and format are given to the
        // screen.
        pActivity.barcodeResult(new BarcodeResult(new Result(pText, null, null, pFormat), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the record handed to AppointmentActivity
     */
    private static SampleRecord opened(Activity pActivity) {
        Intent intent = shadowOf(pActivity).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(pActivity.isFinishing());
        // Fails with ClassCastException or returns null if the started intent lacks a SampleRecord
        // under EXTRA_RECORD.
        return (SampleRecord) intent.getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
    }

    private void refused(Activity pActivity, int pMessage) {
        assertEquals(mContext.getString(pMessage), ShadowToast.getTextOfLatestToast());
        // Nothing started and the scanner still open, so the same activity can scan again later in
        // the test.
        assertNull(shadowOf(pActivity).getNextStartedActivity());
        assertFalse(pActivity.isFinishing());
    }

    /**
     * Presses a button of the latest AlertDialog, then idles the main looper so the work the click
     * posts runs before the next assertion.
     */
    private static void click(int pButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(pButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Formats now minus pAgo milliseconds as yyyyMMddHHmmss in UTC. For example, pAgo = 3600 *
     * 1000 gives the time one hour ago. The QR tests put it in the DRDV field.
     */
    private static String drdv(long pAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - pAgo));
    }

    @Test
    public void patientBarcodeOpensTheServersPatientOrTheLocalOne() throws Exception {
        RecordScannerActivity activity = start();
        // A barcode whose part before '#' is another laboratory's identifier is refused. A QR code
        // with no recognised prefix gets the unknown-QR message.
        scan(activity, "440000002#123456", BarcodeFormat.CODE_128);
        refused(activity, R.string.patient_scanner_error_barcode_laboratory);
        scan(activity, "HELLO", BarcodeFormat.QR_CODE);
        refused(activity, R.string.patient_scanner_error_qrcode_unknow);

        mServer.answer(200, "{'beans':[{'serverPK':'P1','externalPk':'123456','name':'MARTIN'}]}");
        // With the laboratory's own identifier, the part after '#' becomes the external key in the
        // server lookup.
        scan(activity, "330000001#123456", BarcodeFormat.CODE_128);
        assertEquals("GET /cxf/6.0/patient/externalpk/123456", mServer.requests.get(0));
        SampleRecord record = opened(activity);
        assertEquals("MARTIN", record.getAppointment().getPatient().getName());
        assertEquals("S1", record.getAppointment().getSamplerPK());
        assertEquals("MARTIN", record.getInitialPatient().getName());

        // the server fails: the patient stored on the device is taken
        new PatientDaoImpl(mContext).save(mEnvironment, bean("{'externalPk':'654321','name':'LOCAL'}", PatientBeans.class));
        // Answering 500 makes the screen use the PatientDao record with the same external key. A
        // bare key with no '#' is also accepted as a patient barcode.
        mServer.answer(500, "");
        activity = start();
        scan(activity, "654321", BarcodeFormat.CODE_128);
        assertEquals("LOCAL", opened(activity).getAppointment().getPatient().getName());
    }

    @Test
    public void typedIpeIsConfirmedThenTheBirthDateMustMatch() throws Exception {
        mEnvironment.setSampler(bean(SAMPLER + ",'patientFilterControlPK':'" + CatalogDao.BIRTHDAY_MANDATORY + "'}", SamplerBeans.class));
        RecordScannerActivity activity = start();
        EditText searchbar = activity.findViewById(R.id.patient_scanner_searchbar);
        // Runs twice with the same server answer. Day 16 does not match the server's birth date,
        // which gives a toast and keeps the scanner open. Day 15 matches and opens the record.
        for (int day : new int[]{16, 15}) {
            mServer.answer(200, "{'beans':[{'externalPk':'123456','name':'MARTIN','birthdayString':'19800215'}]}");
            searchbar.setText("123456");
            // The typed path: the IME search action starts the lookup. Its first dialog is a
            // confirmation, answered positively, and the date dialog follows.
            searchbar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idle();
            click(DialogInterface.BUTTON_POSITIVE);
            // DatePicker.updateDate takes a zero-based month, so 1 stands for February, the 02
            // month in the server's birthdayString.
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).updateDate(1980, 1, day);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        // The last toast is still the mismatch from the first pass, and the second pass opened the
        // record.
        assertEquals(mContext.getString(R.string.patient_scanner_error_birthdate_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals("MARTIN", opened(activity).getAppointment().getPatient().getName());
    }

    @Test
    public void birthDateInAnotherFormatIsCheckedByTheDate() throws Exception {
        mEnvironment.setSampler(bean(SAMPLER + ",'patientFilterControlPK':'" + CatalogDao.BIRTHDAY_MANDATORY + "'}", SamplerBeans.class));
        RecordScannerActivity activity = start();
        // without a date the birth date can't match; with one, the date is compared (15/02/1980 UTC)
        for (String date : new String[]{"", ",'birthday':319420800000"}) {
            mServer.answer(200, "{'beans':[{'externalPk':'123456','name':'MARTIN','birthdayString':'15/02/1980'" + date + "}]}");
            // A scanned code goes straight to the date dialog, without the confirmation that a
            // typed key gets.
            scan(activity, "123456", BarcodeFormat.CODE_128);
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).updateDate(1980, 1, 15);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(mContext.getString(R.string.patient_scanner_error_birthdate_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals("MARTIN", opened(activity).getAppointment().getPatient().getName());
    }

    /**
     * Depth-first search of a view tree that returns the first DatePicker, or null if none is
     * found. The instanceof check in the loop condition stops the loop at once for a leaf view.
     */
    private static DatePicker find(View pView) {
        if (pView instanceof DatePicker) {
            return (DatePicker) pView;
        }
        for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
            DatePicker picker = find(((ViewGroup) pView).getChildAt(i));
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }

    @Test
    public void patientQrCodeMustComeFromTheLaboratory() throws Exception {
        RecordScannerActivity activity = start();
        // A patient QR code whose LBRTR field differs from the laboratory's finess is refused with
        // the QR-laboratory message.
        scan(activity, "SPATIENT:LBRTR:440000002;IPE:42;NM:DUPONT;", BarcodeFormat.QR_CODE);
        refused(activity, R.string.patient_scanner_error_qrcode_laboratory);
        // unknown on the server and on the device: the QR code's patient is kept
        mServer.answer(404, "{'message':'inconnu'}");
        scan(activity, "SPATIENT:LBRTR:330000001;IPE:42;NM:DUPONT;PNM:Jean;SX:M;", BarcodeFormat.QR_CODE);
        // After the 404 with no local match, the patient decoded from the QR fields is opened,
        // with IPE kept as the external key and NM as the name.
        PatientBeans patient = opened(activity).getAppointment().getPatient();
        assertEquals("DUPONT", patient.getName());
        assertEquals("42", patient.getExternalPk());
    }

    @Test
    public void preRegistrationGetsTheLaboratorysCovidTest() throws Exception {
        RecordScannerActivity activity = start();
        // A DRDV 33 days back, 2,851,200,000 ms before now, is refused as too old. The same
        // refusal applies to the SLCINFPAT and the SLCINFPATDRV prefixes.
        scan(activity, "SLCINFPAT:VS:1;DRDV:" + drdv(33L * 24 * 3600 * 1000) + ";DC:QUJD;", BarcodeFormat.QR_CODE);
        refused(activity, R.string.patient_scanner_error_qrcode_infpat_too_old);
        scan(activity, "SLCINFPATDRV:VS:1;DRDV:" + drdv(33L * 24 * 3600 * 1000) + ";DC:QUJD;", BarcodeFormat.QR_CODE);
        refused(activity, R.string.patient_scanner_error_qrcode_infpat_too_old);
        // a pre-registration in another status opens nothing and the scanner reads again
        mServer.answer(200, "{'beans':[{'serverPK':'a0','fastStatusId':-70197,'section':'PRE_REQUEST'}]}");
        // One hour old passes the age check, but this answer's fastStatusId differs from the
        // accepted one below, so the unknown message is shown.
        scan(activity, "SLCINFPAT:VS:1;DRDV:" + drdv(3600 * 1000) + ";DC:QUJD;", BarcodeFormat.QR_CODE);
        refused(activity, R.string.patient_scanner_error_qrcode_infpat_unknow);

        mServer.answer(200, "{'beans':[{'serverPK':'a1','fastStatusId':-70196,'section':'PRE_REQUEST','patient':{'name':'DURAND'}}]}");
        String qrCode = "SLCINFPAT:VS:1;DRDV:" + drdv(3600 * 1000) + ";DC:QUJD;";
        scan(activity, qrCode, BarcodeFormat.QR_CODE);
        // VS is sent as version and DC as data.
        assertEquals("GET /cxf/6.0/appointment/infpat?version=1&data=QUJD", mServer.requests.get(0));
        AppointmentBeans appointment = opened(activity).getAppointment();
        // Analysis "5" is the one saved in setUp whose LOINC code is in covidLoincList. The raw QR
        // text is kept as the origin, and food consumption is set to UNFASTING.
        assertEquals("5", appointment.getAnalysisList().get(0).getAnalysisPK());
        assertEquals(qrCode, appointment.getQrcodeOrigin());
        assertEquals(CatalogDao.UNFASTING, appointment.getFoodConsumptionId());
    }

    @Test
    public void transferQrCodeOpensThePatientTheServerDecoded() throws Exception {
        RecordScannerActivity activity = start();
        mServer.answer(200, "{'beans':[{'serverPK':'P3','name':'TRANSFERE'}]}");
        scan(activity, "SLCPATTRSCHF:VS:1;DC:QUJD;", BarcodeFormat.QR_CODE);
        // The transfer code's VS and DC go to the patient trschf endpoint, and the patient the
        // server returns is opened.
        assertEquals("GET /cxf/6.0/patient/trschf?version=1&data=QUJD", mServer.requests.get(0));
        assertEquals("TRANSFERE", opened(activity).getAppointment().getPatient().getName());
    }

    @Test
    public void rapidTestKitOpensItsPreRequestOnceReadable() throws Exception {
        // read 20 minutes ago: the 15 minutes are over
        mServer.answer(200, "{'beans':[{'serverPK':'a2','over':true,'dateSample':" + (System.currentTimeMillis() - 20 * 60000)
                + ",'dmdivResultList':[{'dmdivId':-70113,'productExternalPk':'K1','analysisId':5}],'analysisList':[{'analysisPK':'5'}]}]}");
        RecordScannerActivity activity = start();
        scan(activity, "SLCPREPAD:NMR:K1;CLT:abc;", BarcodeFormat.QR_CODE);
        // The NMR value K1 becomes the product key of the dmdivresult request.
        assertEquals("GET /cxf/6.0/appointment/dmdivresult/-70113/K1", mServer.requests.get(0));
        SampleRecord record = opened(activity);
        assertEquals("5", record.getTrodAnalysis().getServerPK());
        // The trod analysis is the analysis saved in setUp, and the opened appointment is not over
        // although the server's bean said it was.
        assertFalse(record.getAppointment().isOver());

        // sampled now: the user is asked before the reading time is over
        mServer.answer(200, "{'beans':[{'serverPK':'a3','dateSample':" + System.currentTimeMillis()
                + ",'dmdivResultList':[{'dmdivId':-70113,'productExternalPk':'K2','analysisId':5}]}]}");
        activity = start();
        scan(activity, "SLCPREPAD:NMR:K2;CLT:abc;", BarcodeFormat.QR_CODE);
        // Sampled just now, within the analysis's 15 minute waiting time, so a dialog comes first
        // and nothing starts until it is confirmed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a3", opened(activity).getAppointment().getServerPK());
    }

    @Test
    public void rapidTestKitWithAResultOpensFromTheDevice() throws Exception {
        AppointmentBeans stored = bean("{'serverPK':'a4','dmdivResultList':[{'dmdivId':-70114,'productExternalPk':'X1','analysisId':5,'resultValue1':'1'}]}",
                AppointmentBeans.class);
        new AppointmentDaoImpl(mContext).save(mEnvironment, stored);
        RecordScannerActivity activity = start();
        // The O field X1 matches the product key of the appointment stored on the device, and that
        // appointment has a result value. The record therefore opens from the device with no
        // server request.
        scan(activity, "BX:V:1/O:X1/D:20301231/L:L1/M:M1/LN:94558-4//", BarcodeFormat.QR_CODE);
        SampleRecord record = opened(activity);
        assertEquals("a4", record.getAppointment().getServerPK());
        assertEquals(1, record.getTrodsWithResult().size());
        assertTrue(mServer.requests.isEmpty());
    }
}
