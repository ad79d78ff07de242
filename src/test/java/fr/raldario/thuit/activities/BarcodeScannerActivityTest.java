/*
 * Checks the barcode scanner activity under Robolectric against a local test server. Each test
 * starts the activity on a fresh record, with a barcode type given as JSON and the formats
 * CODE_128 and QR_CODE. It feeds reads through barcodeResult, then inspects alert titles, toasts
 * or the returned record. setUp grants the camera and runs AsyncTask work inline. It also stores a
 * sampler whose performing laboratory L1 has finess 330000001, which QR codes are compared
 * against. The returned helper asserts that the activity finished with RESULT_OK and hands back
 * the record's single barcode.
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
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import fr.raldario.core.TestServer;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private TestServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        // Background work runs on the calling thread, but its results still wait for the main
        // looper, which scan idles. The server-unicity test depends on that gap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        mServer = new TestServer();
        mEnvironment = mServer.environment();
        mEnvironment.setSampler(bean("{'serverPK':'S1','laboratoryPerformerPK':'L1'}", SamplerBeans.class));
        // The QR laboratory check uses the {finess} template; the tests show that a QR code passes
        // only when its LBRTR field equals L1's finess.
        mEnvironment.setParams(bean("{'qrcodeLaboratoryContent':'{finess}'}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
        new EnterpriseDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'L1','finess':'330000001'}", EnterpriseBeans.class));
    }

    /**
     * pParam is the barcode type as JSON. pDisplayMandatory is true only in the test that unchecks
     * the required box.
     */
    private BarcodeScannerActivity start(String pParam, boolean pDisplayMandatory) throws Exception {
        SampleRecord record = new SampleRecordFactory(mContext, mEnvironment).withAppointment(new AppointmentBeans()).build();
        return Robolectric.buildActivity(BarcodeScannerActivity.class, BarcodeScannerActivity.newInstance(mContext, record,
                bean(pParam, BarCodeParamBeans.class), pDisplayMandatory, Arrays.asList("CODE_128", "QR_CODE"))).setup().get();
    }

    private static void scan(BarcodeScannerActivity pActivity, String pText, BarcodeFormat pFormat) {
        // Calls the activity's decode callback directly, then idles the main looper so that posted
        // work, such as dialogs and delivered check results, runs before the asserts.
        pActivity.barcodeResult(new BarcodeResult(new Result(pText, null, null, pFormat), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the barcode handed back to the caller
     */
    private static BarCodeBeans returned(Activity pActivity) {
        assertTrue(pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pActivity).getResultCode());
        SampleRecord record = (SampleRecord) shadowOf(pActivity).getResultIntent().getSerializableExtra(BarcodeScannerActivity.EXTRA_RECORD);
        // The record must carry exactly one barcode, so reads refused earlier in a test must not
        // have added any.
        assertEquals(1, record.getAppointment().getBarcodeList().size());
        return record.getAppointment().getBarcodeList().get(0);
    }

    private String alertTitle() {
        // Format and duplicate errors are reported as the title of the latest alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void scannedNumberIsCheckedAgainstPatternAndLocalBarcodes() throws Exception {
        AppointmentBeans stored = new AppointmentBeans();
        BarCodeBeans used = new BarCodeBeans();
        used.setTypePK("T1");
        used.setNumber("111");
        stored.getBarcodeList().add(used);
        // Stores an appointment whose type-T1 barcode 111 is already taken. With unicity 1, this
        // local record makes a second read of 111 fail.
        new AppointmentDaoImpl(mContext).save(mEnvironment, stored);
        BarcodeScannerActivity activity = start("{'serverPK':'T1','unicity':1,'regEx':'[0-9]+','label':'Tube'}", false);

        // 12A fails the [0-9]+ pattern and leaves the scanner open.
        scan(activity, "12A", BarcodeFormat.CODE_128);
        assertEquals(mContext.getString(R.string.barcode_error_barcode_format), alertTitle());
        scan(activity, "111", BarcodeFormat.CODE_128);
        assertEquals(mContext.getString(R.string.barcode_error_code_already_use, "111"), alertTitle());
        assertFalse(activity.isFinishing());
        scan(activity, "222", BarcodeFormat.CODE_128);
        BarCodeBeans barCode = returned(activity);
        assertEquals("222", barCode.getNumber());
        assertEquals("T1", barCode.getTypePK());
        // A scanned number leaves the broken-glass flag at NO.
        assertEquals(CatalogDao.NO, barCode.getBrokenGlassExecuteId());
    }

    @Test
    public void qrCodeGivesItsNumberOnlyForThePerformingLaboratory() throws Exception {
        BarcodeScannerActivity activity = start("{'serverPK':'T1'}", false);
        // LBRTR 440000002 differs from L1's finess, so the read is refused with a toast and the
        // scanner stays open. On success, the NMR field is the number returned.
        scan(activity, "NMR:999;LBRTR:440000002;", BarcodeFormat.QR_CODE);
        assertEquals(mContext.getString(R.string.barcode_error_qrcode_laboratory), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        scan(activity, "NMR:555;LBRTR:330000001;", BarcodeFormat.QR_CODE);
        assertEquals("555", returned(activity).getNumber());
    }

    @Test
    public void serverUnicityRefusesANumberTheServerKnows() throws Exception {
        // unicity 2 with serverId 7 makes a read query the server at barcode/7/<number>.
        BarcodeScannerActivity activity = start("{'serverPK':'T1','serverId':7,'unicity':2}", false);
        // Queues two replies: the first lists 777 as known, and the empty second one leaves the
        // next number free.
        mServer.answer(200, "{'beans':[{'number':'777'}]}").answer(200, "{'beans':[]}");
        scan(activity, "777", BarcodeFormat.CODE_128);
        assertEquals("GET /cxf/6.0/barcode/7/777", mServer.requests.get(0));
        assertEquals(mContext.getString(R.string.barcode_error_code_already_use, "777"), alertTitle());
        // a second number read while the server checks the first is dropped
        activity.barcodeResult(new BarcodeResult(new Result("778", null, null, BarcodeFormat.CODE_128), null));
        // 779 arrives before the result of 778's check has been delivered, so it sends no request,
        // and 778 is the number returned.
        scan(activity, "779", BarcodeFormat.CODE_128);
        assertEquals(2, mServer.requests.size());
        assertEquals("778", returned(activity).getNumber());
    }

    @Test
    public void uncheckingRequiredStoresANumberlessBarcode() throws Exception {
        BarcodeScannerActivity activity = start("{'serverPK':'T1'}", true);
        ((CheckBox) activity.findViewById(R.id.barcode_scan_required_checkbox)).setChecked(false);
        // With the required box unchecked, return stores a barcode with no number and the
        // broken-glass flag at YES.
        activity.findViewById(R.id.barcode_scan_return).performClick();
        BarCodeBeans barCode = returned(activity);
        assertNull(barCode.getNumber());
        assertEquals(CatalogDao.YES, barCode.getBrokenGlassExecuteId());
    }

    @Test
    public void refusingTheCameraClosesTheScanner() throws Exception {
        // Takes back the camera granted in setUp, so the activity has to request it on start.
        shadowOf(mContext).denyPermissions(Manifest.permission.CAMERA);
        BarcodeScannerActivity activity = start("{'serverPK':'T1'}", false);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Answers the activity's own request code with a denial. The scanner then shows the camera
        // error and finishes.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mContext.getString(R.string.permission_error_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
