/*
 * Tests AnalysisScannerActivity on a record whose appointment already holds kit 555, for analysis
 * d (serverId 12) in a chosen input mode. Scans are fed straight to barcodeResult as QR_CODE
 * results. A refused scan shows a toast and leaves the activity open; an accepted kit finishes it
 * with RESULT_OK and a record holding a second result. Server checks run inline through the
 * overridden AsyncTask executor, so idling the main looper after a scan gives the verdict.
 */
package fr.raldario.thuit.activities.analysis;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.ServerRestDaoTest;
import labserver.LaboratoryServer;

/**
 * The rapid-test kit scanner against the laboratory server stand-in, whose pre-request holds the
 * PAD kit 778899. The environment's client, the laboratory code of PrePad kits, is "127".
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisScannerActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private LaboratoryServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted before any activity starts, so the scanner can open the camera in every test.
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        mServer = new LaboratoryServer(0);
        mEnvironment = ServerRestDaoTest.environment(mServer, "thuit2024");
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
    }

    @After
    public void stop() {
        mServer.close();
    }

    /**
     * @return the scanner for a sample taken now whose record already holds the kit "555"
     */
    private AnalysisScannerActivity start(long pInputMode) throws Exception {
        // The preloaded result with product 555 makes a scan of 555 count as already used, and it
        // is why returned() expects two results with the new kit second.
        AppointmentBeans appointment = bean("{'dateSample':" + System.currentTimeMillis()
                + ",'dmdivResultList':[{'dmdivId':-70112,'productExternalPk':'555'}]}", AppointmentBeans.class);
        SampleRecord record = new SampleRecordFactory(mContext, mEnvironment).withAppointment(appointment).build();
        // d has loincCode 94558-4, so a scanned LN of 2345-7 does not match it; the input mode
        // comes from each test.
        BiologyAnalysisBeans analysis = bean("{'serverPK':'d','serverId':12,'label':'Test rapide','loincCode':'94558-4',"
                + "'resultId':-70081,'inputModeResultId':" + pInputMode + "}", BiologyAnalysisBeans.class);
        return Robolectric.buildActivity(AnalysisScannerActivity.class,
                AnalysisScannerActivity.newInstance(mContext, record, analysis, List.of("QR_CODE"))).setup().get();
    }

    private static void scan(AnalysisScannerActivity pActivity, String pText) {
        // Only the text and the QR_CODE format are set; the raw bytes, result points and source
        // image are null.
        pActivity.barcodeResult(new BarcodeResult(new Result(pText, null, null, BarcodeFormat.QR_CODE), null));
    }

    private void refused(AnalysisScannerActivity pActivity, String pText, int pMessage) {
        scan(pActivity, pText);
        shadowOf(Looper.getMainLooper()).idle();
        // Refusal is checked through the latest toast's text together with the activity staying
        // open.
        assertEquals(mContext.getString(pMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(pActivity.isFinishing());
    }

    /**
     * @return the kit result written into the record handed back
     */
    private static DmdivResultBeans returned(Activity pActivity) {
        assertTrue(pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pActivity).getResultCode());
        SampleRecord record = (SampleRecord) shadowOf(pActivity).getResultIntent().getSerializableExtra(AnalysisScannerActivity.EXTRA_RECORD);
        // Two results: the preloaded 555 first and the accepted kit at index 1, which is the one
        // returned.
        assertEquals(2, record.getAppointment().getDmdivResultList().size());
        return record.getAppointment().getDmdivResultList().get(1);
    }

    @Test
    public void prePadKitOfAnotherLaboratoryOrAlreadyUsedIsRefused() throws Exception {
        AnalysisScannerActivity activity = start(CatalogDao.INPUT_MODE_DEFFERED_PAD);
        // A CLT other than the environment's client gives the laboratory error; 555 is already in
        // the record, and 778899 is on the server's pre-request.
        refused(activity, "SLCPREPAD:NMR:123;CLT:autrelabo;;", R.string.barcode_error_qrcode_labo);
        refused(activity, "SLCPREPAD:NMR:555;CLT:127;;", R.string.barcode_error_qrcode_already_used);
        refused(activity, "SLCPREPAD:NMR:778899;CLT:127;;", R.string.barcode_error_qrcode_already_used);

        // 123 with CLT 127 passes every check, so it is written as a PAD kit for analysis 12 and
        // the scanner finishes.
        scan(activity, "SLCPREPAD:NMR:123;CLT:127;;");
        shadowOf(Looper.getMainLooper()).idle();
        DmdivResultBeans kit = returned(activity);
        assertEquals("123", kit.getProductExternalPk());
        assertEquals(CatalogDao.DMDIV_TROD_PAD, kit.getDmdivId());
        assertEquals(Long.valueOf(12), kit.getAnalysisId());
    }

    @Test
    public void biosynexKitExpiredOrAlreadyUsedIsRefusedAndOneCheckRunsAtATime() throws Exception {
        AnalysisScannerActivity activity = start(CatalogDao.INPUT_MODE_DEFFERED_BIOSYNEX);
        // Date 20000101 is past, so it is expired; O 555 is in the record; LN 2345-7 is not d's
        // code.
        refused(activity, "BX:V:1/O:X1/D:20000101/L:L1/M:M1/LN:94558-4//", R.string.barcode_error_qrcode_trod_expired);
        refused(activity, "BX:V:1/O:555/D:20991231/L:L1/M:M1/LN:94558-4//", R.string.barcode_error_qrcode_already_used);
        refused(activity, "BX:V:1/O:X1/D:20991231/L:L1/M:M1/LN:2345-7//", R.string.barcode_error_qrcode_loinc);

        // A second kit read while the server checks the first is dropped.
        scan(activity, "BX:V:1/O:X9/D:20991231/L:L9/M:M9/LN:94558-4//");
        // Both scans come before any idle, so the second one arrives while the first check is
        // still pending; returned() then still sees exactly two results.
        scan(activity, "BX:V:1/O:X8/D:20991231/L:L8/M:M8/LN:94558-4//");
        shadowOf(Looper.getMainLooper()).idle();
        DmdivResultBeans kit = returned(activity);
        assertEquals("X9", kit.getProductExternalPk());
        assertEquals(CatalogDao.DMDIV_TROD_BIOSYNEX, kit.getDmdivId());
    }
}
