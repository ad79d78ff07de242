/*
 * Exercises the activities that AppointmentActivity hands a record to, each built from its own
 * newInstance intent. setUp runs AsyncTasks inline, grants the camera permission and starts a
 * LaboratoryServer, which the @After method closes. It also installs an environment with one
 * sampler and one numeric barcode parameter. Barcodes and QR codes are fed straight to
 * barcodeResult, alerts are read from the latest AlertDialog, and each screen's outcome is read
 * from the extra of its RESULT_OK intent.
 */
package fr.raldario.thuit.activities;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.analysis.AnalysisDetailActivity;
import fr.raldario.thuit.activities.dmdiv.CoagucheckActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadActivity;
import fr.raldario.thuit.activities.sample.TubeScanGreinerActivity;
import fr.raldario.thuit.activities.sample.TubeScanStandardActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.ServerRestDaoTest;
import labserver.LaboratoryServer;

/**
 * AppointmentActivity's clinic, tube, device and analysis-detail screens, each from its caller's
 * intent to the record it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentScreensTest {

    /**
     * GLY, NFS and INR share platform #101#, the same value as the sampler's laboratoryPerformerPK
     * below; their tube formIds decide which tube screen lists each tube.
     */
    private static final String GLY = "{'serverPK':'1','serverId':1,'label':'Glycémie','loincCode':'2345-7','platform':'#101#','resultId':-70080,"
            + "'tubeList':[{'tube':{'serverPK':'t1','label':'Tube gris','formId':-336}}]}";
    /**
     * NFS has one tube of each formId, so it adds a row to both tube screens.
     */
    private static final String NFS = "{'serverPK':'2','serverId':2,'label':'NFS','platform':'#101#',"
            + "'tubeList':[{'tube':{'serverPK':'t2','label':'Tube violet','formId':-336}},{'tube':{'serverPK':'t3','label':'Tube Greiner','formId':-337}}]}";
    /**
     * INR carries the LOINC code and serverId that the Labpad and Coagucheck results are checked
     * against.
     */
    private static final String INR = "{'serverPK':'4','serverId':4,'label':'INR','loincCode':'34714-6','platform':'#101#','resultId':-70082,"
            + "'tubeList':[{'tube':{'serverPK':'t4','label':'Tube bleu','formId':-336}}]}";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private LaboratoryServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, so their results are in place before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        mServer = new LaboratoryServer(0);
        mEnvironment = ServerRestDaoTest.environment(mServer, "thuit2024");
        mEnvironment.setSampler(bean("{'serverPK':'S1','laboratoryPerformerPK':'101'}", SamplerBeans.class));
        // One barcode parameter, labelled Étiquette with pattern [0-9]+; the clinic screen shows
        // it as its one barcode row and names it in the missing-barcode error.
        mEnvironment.setParams(bean("{'barCodeParamList':[{'serverPK':'P1','label':'Étiquette','regEx':'[0-9]+'}]}", ThuitParamsBeans.class));
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
    }

    @After
    public void stop() {
        // Closes the server started in setUp, even when a test fails.
        mServer.close();
    }

    /**
     * Each analysis is saved first, and the bean returned by save is the one put into the record.
     */
    private SampleRecord record(String... pAnalyses) throws Exception {
        List<BiologyAnalysisBeans> analyses = new ArrayList<>();
        for (String analysis : pAnalyses) {
            analyses.add(new BiologyAnalysisDaoImpl(mContext).save(mEnvironment, bean(analysis, BiologyAnalysisBeans.class)));
        }
        return new SampleRecordFactory(mContext, mEnvironment).withSampler(mEnvironment.getSampler())
                .withPatient(bean("{'name':'MARTIN','firstName':'Paul'}", PatientBeans.class)).withTests(analyses).build();
    }

    /**
     * Calls the scanner callback directly with the given text and format, then idles so the
     * activity's posted reaction runs.
     */
    private static void scan(ScannerActivity pActivity, String pText, BarcodeFormat pFormat) {
        pActivity.barcodeResult(new BarcodeResult(new Result(pText, null, null, pFormat), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the activity finished with RESULT_OK; the record comes back under the given
     * extra key.
     */
    private static SampleRecord returned(Activity pActivity, String pKey) {
        assertTrue(pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pActivity).getResultCode());
        return (SampleRecord) shadowOf(pActivity).getResultIntent().getSerializableExtra(pKey);
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void clinicTakesEachSampleBarcodeThenValidatesTheRecord() throws Exception {
        ClinicActivity clinic = Robolectric.buildActivity(ClinicActivity.class, ClinicActivity.newInstance(mContext, record(GLY))).setup().get();
        clinic.findViewById(R.id.clinic_validate).performClick();
        // Validating before any scan is refused with the parameter's label, and the screen stays
        // open.
        assertEquals(mContext.getString(R.string.clinic_error_barcode_missing, "Étiquette"), alert());
        assertFalse(clinic.isFinishing());

        ViewGroup rows = clinic.findViewById(R.id.clinic_barcodes);
        // Tapping the row starts the scanner for a result; the test builds the scanner from that
        // same intent and feeds its result back.
        rows.getChildAt(0).performClick();
        Intent scan = shadowOf(clinic).getNextStartedActivityForResult().intent;
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // The text 123 fits the parameter's [0-9]+ pattern.
        scan(scanner, "123", BarcodeFormat.CODE_128);
        shadowOf(clinic).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("Étiquette : 123", ((TextView) rows.getChildAt(0)).getText().toString());

        clinic.findViewById(R.id.clinic_validate).performClick();
        // Idled so that the work validation posts has ended before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        AppointmentBeans appointment = returned(clinic, ClinicActivity.EXTRA_RECORD).getAppointment();
        // Validation marks the appointment over, stamps its validation date and keeps the scanned
        // number.
        assertTrue(appointment.isOver());
        assertNotNull(appointment.getDateValidation());
        assertEquals("123", appointment.getBarcodeList().get(0).getNumber());
        // kept for the waiting queue
        assertEquals(AppointmentBeans.Section.WAITING_SAMPLE, new AppointmentDaoImpl(mContext).find(mEnvironment, appointment.getPK()).getSection());
    }

    @Test
    public void tubeScanLabelsEachTubeOfItsFormOnceWithAnUnusedBarcode() throws Exception {
        // An appointment is stored with number 111 on type t2, so that number counts as already
        // used.
        AppointmentBeans stored = new AppointmentBeans();
        BarCodeBeans used = new BarCodeBeans();
        used.setTypePK("t2");
        used.setNumber("111");
        stored.getBarcodeList().add(used);
        new AppointmentDaoImpl(mContext).save(mEnvironment, stored);
        SampleRecord record = record(GLY, NFS);
        // The Greiner screen lists only NFS's -337 tube, t3.
        assertEquals(1, ((RecyclerView) Robolectric.buildActivity(TubeScanGreinerActivity.class, TubeScanGreinerActivity.newInstance(mContext, record))
                .setup().get().findViewById(R.id.tube_list_scan)).getAdapter().getItemCount());

        TubeScanStandardActivity activity = Robolectric.buildActivity(TubeScanStandardActivity.class,
                TubeScanStandardActivity.newInstance(mContext, record)).setup().get();
        RecyclerView list = activity.findViewById(R.id.tube_list_scan);
        // The standard screen lists the two -336 tubes, t1 then t2.
        assertEquals(2, list.getAdapter().getItemCount());
        // A1 labels t1, the first tube without a barcode.
        scan(activity, "A1", BarcodeFormat.CODE_128);
        // a tap clears the tube's barcode, to scan it again
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        scan(activity, "A3", BarcodeFormat.CODE_128);
        // The same code is not taken a second time for t2, which still waits, so the screen stays
        // open.
        scan(activity, "A3", BarcodeFormat.CODE_128);
        assertFalse(activity.isFinishing());
        // 111 is refused because the stored appointment already uses it.
        scan(activity, "111", BarcodeFormat.CODE_128);
        assertEquals(mContext.getString(R.string.barcode_error_code_already_use, "111"), alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // A2 labels t2, the last free tube, and the screen then returns the record.
        scan(activity, "A2", BarcodeFormat.CODE_128);

        List<BarCodeBeans> barCodes = returned(activity, TubeScanStandardActivity.EXTRA_RECORD).getAppointment().getBarcodeList();
        assertEquals(2, barCodes.size());
        // One barcode per tube, in list order, with A3 replacing the cleared A1.
        assertEquals(Arrays.asList("t1", "A3", "t2", "A2"), Arrays.asList(barCodes.get(0).getTypePK(), barCodes.get(0).getNumber(),
                barCodes.get(1).getTypePK(), barCodes.get(1).getNumber()));
    }

    @Test
    public void labpadKeypadGivesTheNumericResultsInTheirFormat() throws Exception {
        LabpadActivity activity = Robolectric.buildActivity(LabpadActivity.class, LabpadActivity.newInstance(mContext, record(GLY, INR))).setup().get();
        // Of GLY and INR, only INR gets a result row.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.labpad_results)).getChildCount());
        // A second decimal point makes the entry fail the format check at validation.
        press(activity, "2.5.");
        activity.findViewById(R.id.labpad_validate).performClick();
        assertEquals(mContext.getString(R.string.labpad_error_format, "INR", "2.5."), alert());
        // C clears the entry before 2.5 is typed again; reading back 2.5 shows the bad text is
        // gone.
        press(activity, "C2.5");
        activity.findViewById(R.id.labpad_validate).performClick();

        List<DmdivResultBeans> results = returned(activity, LabpadActivity.EXTRA_RECORD).getAppointment().getDmdivResultList();
        assertEquals(1, results.size());
        assertEquals(CatalogDao.DMDIV_LABPAD, results.get(0).getDmdivId());
        // The result holds INR's LOINC code, the typed value as text, result type 1 and INR's
        // serverId 4.
        assertEquals(Arrays.asList("34714-6", "2.5", 1, 4L), Arrays.asList(results.get(0).getDmdivAnalysisCode(),
                results.get(0).getResultValue1(), results.get(0).getResultType1(), results.get(0).getAnalysisId()));
    }

    /**
     * For each character, clicks every key whose text equals it; a character with no matching key
     * does nothing.
     */
    private static void press(Activity pActivity, String pKeys) {
        ViewGroup keys = pActivity.findViewById(R.id.labpad_keys);
        for (char key : pKeys.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (((Button) keys.getChildAt(i)).getText().toString().equals(String.valueOf(key))) {
                    keys.getChildAt(i).performClick();
                }
            }
        }
    }

    @Test
    public void coagucheckTakesTheInrOfAQrCodeInTheDeviceFormat() throws Exception {
        SampleRecord record = record(INR);
        // An earlier Coagucheck result of 1.1, which the scanned one must replace.
        DmdivResultBeans old = new DmdivResultBeans();
        old.setDmdivId(CatalogDao.DMDIV_COAGUCHECK);
        old.setResultValue1("1.1");
        record.getAppointment().getDmdivResultList().add(old);
        CoagucheckActivity activity = Robolectric.buildActivity(CoagucheckActivity.class,
                CoagucheckActivity.newInstance(mContext, record, CatalogDao.DMDIV_COAGUCHECK)).setup().get();

        String unreadable = mContext.getString(R.string.coaguchek_error_patient_not_match);
        // A QR code without a RES line is refused.
        scan(activity, "D/T:01.02.2025 10:30", BarcodeFormat.QR_CODE);
        assertEquals(unreadable, alert());
        ShadowAlertDialog.reset();
        // A value written as >8.0 is refused with the same message, and the screen stays open.
        scan(activity, "RES:>8.0,INR\r\nD/T:01.02.2025 10:30", BarcodeFormat.QR_CODE);
        assertEquals(unreadable, alert());
        assertFalse(activity.isFinishing());
        // A plain number with its D/T line is accepted, and the screen returns the record.
        scan(activity, "RES:2.5,INR\r\nD/T:01.02.2025 10:30", BarcodeFormat.QR_CODE);

        List<DmdivResultBeans> results = returned(activity, CoagucheckActivity.EXTRA_RECORD).getAppointment().getDmdivResultList();
        // Still one result, because the old 1.1 was replaced by 2.5.
        assertEquals(1, results.size());
        assertEquals("2.5", results.get(0).getResultValue1());
        assertEquals(Long.valueOf(4), results.get(0).getAnalysisId());
        // The D/T text is parsed with pattern dd.MM.yyyy HH:mm in the default time zone and
        // compared, in milliseconds, with resultDate as JsonMapper serializes it.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("01.02.2025 10:30").getTime(),
                JsonMapper.MAPPER.valueToTree(results.get(0)).get("resultDate").asLong());
    }

    @Test
    public void analysisDetailShowsCodesTubesAndWaitingTime() throws Exception {
        // Built in memory and never saved; the screen shows only what this bean holds.
        BiologyAnalysisBeans analysis = bean("{'label':'Glycémie','code':'GLY','loincCode':'2345-7','minimumWaitingTime':15,"
                + "'tubeList':[{'tube':{'label':'Tube gris'}},{'tube':{'label':'Tube rouge'}}]}", BiologyAnalysisBeans.class);
        AnalysisDetailActivity activity = Robolectric.buildActivity(AnalysisDetailActivity.class,
                AnalysisDetailActivity.newInstance(mContext, mEnvironment, analysis)).setup().get();
        assertEquals("Glycémie", activity.getTitle().toString());
        // Three lines: the codes joined by a middle dot, the tube labels joined by commas in list
        // order, then the waiting time in minutes.
        assertEquals("Code GLY · LOINC 2345-7\nTubes : Tube gris, Tube rouge\nTemps d'attente minimum : 15 min",
                ((TextView) activity.findViewById(R.id.analysis_detail_text)).getText().toString());
    }
}
