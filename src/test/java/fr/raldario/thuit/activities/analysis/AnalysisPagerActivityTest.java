/*
 * Drives AnalysisPagerActivity under Robolectric against a local LaboratoryServer, using an
 * Environment whose sampler is logged in and which is installed on the application so screens and
 * fragments find it. Each test builds a SampleRecord on an empty appointment and starts the
 * activity with it. It then works the two pager pages through their AnalysisFragment lists and
 * dialogs, presses back, and reads the SampleRecord put in the result intent. AsyncTasks run
 * inline and the main looper is idled after each page change or click, so loads, posted callbacks
 * and dialog changes are done before each assertion.
 */
package fr.raldario.thuit.activities.analysis;

import static fr.raldario.core.TestServer.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.CameraActivity;
import fr.raldario.thuit.activities.utils.ThuitFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.dao.rest.SamplerDaoImpl;
import fr.raldario.thuit_core.dao.rest.ThuitParamsDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.ServerRestDaoTest;
import labserver.LaboratoryServer;

/**
 * The analysis choice against the laboratory server stand-in, whose catalogue (1 Glycémie, 2
 * Numération, 3 Test antigénique) it loads when it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisPagerActivityTest {

    /**
     * Tail for catalogue JSON strings: it opens with a comma and closes the object with a brace,
     * so each bean string in this file stops just before it, and every entry gets a platform and
     * one tube.
     */
    private static final String TUBE = ",'platform':'#101#','tubeList':[{'tube':{'formId':-336}}]}";
    /**
     * The application, cast to ThuitApplication in setUp and in the Bare test to set and read the
     * environment.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private LaboratoryServer mServer;
    private Environment mEnvironment;

    @Before
    public void setUp() throws Exception {
        // Running AsyncTask work on the calling thread makes each background load or server call
        // finish inside the call that started it, so idling the main looper is enough to see its
        // result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mServer = new LaboratoryServer(0);
        mEnvironment = ServerRestDaoTest.environment(mServer, "thuit2024");
        // The sampler from login is stored before the environment is handed to the application, so
        // every screen started afterwards sees a logged-in sampler.
        mEnvironment.setSampler(new SamplerDaoImpl(mContext).login(mEnvironment));
        ((ThuitApplication) mContext).setEnvironment(mEnvironment);
    }

    @After
    public void stop() {
        // setUp opens a new server for each test, so each one is closed here.
        mServer.close();
    }

    /**
     * A fresh AppointmentBeans gives a record with no analyses, so every key the tests find in the
     * returned list was picked during the test; setup() takes the activity through its lifecycle
     * until it is visible.
     */
    private AnalysisPagerActivity start() {
        SampleRecord record = new SampleRecordFactory(mContext, mEnvironment).withAppointment(new AppointmentBeans()).build();
        return Robolectric.buildActivity(AnalysisPagerActivity.class, AnalysisPagerActivity.newInstance(mContext, record)).setup().get();
    }

    private static AnalysisFragment page(AnalysisPagerActivity pActivity, int pPage) {
        ((ViewPager) pActivity.findViewById(R.id.analysis_pager)).setCurrentItem(pPage);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the fragment tagged with the pager id and position; if the pager never created
        // that page the lookup gives null.
        return (AnalysisFragment) pActivity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.analysis_pager + ":" + pPage);
    }

    /**
     * Taps the row of that catalogue analysis.
     */
    private static void tap(AnalysisFragment pFragment, String pServerPK) {
        RecyclerView list = pFragment.getView().findViewById(R.id.analysis_list);
        // Rows are scanned in adapter order and the first matching key is tapped, so with
        // duplicate keys only the first row is tapped.
        for (int i = 0; i < pFragment.getAdapter().getItemCount(); i++) {
            if (pFragment.getAdapter().getItem(i).getServerPK().equals(pServerPK)) {
                // Scrolling and idling first makes the RecyclerView bind a holder at that
                // position; for a row outside the laid-out range findViewHolderForAdapterPosition
                // would return null.
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                // Lets the work posted by the click run, for example a dialog opening or the row
                // toggling, before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(pServerPK + " not listed");
    }

    private static List<String> analyses(SampleRecord pRecord) {
        // Keys are kept in list order, and callers compare against List.of, so both the order and
        // the count of analyses are checked.
        List<String> keys = new ArrayList<>();
        for (AnalysisBeans analysis : pRecord.getAppointment().getAnalysisList()) {
            keys.add(analysis.getAnalysisPK());
        }
        return keys;
    }

    /**
     * @return the record handed back to AppointmentActivity on back
     */
    private static SampleRecord returned(AnalysisPagerActivity pActivity) {
        // Fails the test unless back finishes the activity with RESULT_OK; only then is the record
        // read under EXTRA_RECORD.
        pActivity.onBackPressed();
        assertTrue(pActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pActivity).getResultCode());
        return (SampleRecord) shadowOf(pActivity).getResultIntent().getSerializableExtra(AnalysisPagerActivity.EXTRA_RECORD);
    }

    private static AlertDialog dialog() {
        // Fetched again on each call, so after one dialog closes and another opens, later calls
        // reach the new one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void analysesAddedAndRemovedOnBothTabsAreReturned() throws Exception {
        // A saved appointment for sampler S1 dated now, holding analyses 1 and 2, gives the page-0
        // list the rows "1" and "2" that the taps below need.
        new AppointmentDaoImpl(mContext).save(mEnvironment, bean("{'samplerPK':'S1','dateSample':" + System.currentTimeMillis()
                + ",'analysisList':[{'analysisPK':'1'},{'analysisPK':'2'}]}", AppointmentBeans.class));
        AnalysisPagerActivity activity = start();

        AnalysisFragment recent = page(activity, 0);
        // Each tap toggles a row: 1 is added, then 2, and the second tap on 1 removes it, leaving
        // [2].
        tap(recent, "1");
        tap(recent, "2");
        tap(recent, "1");
        AnalysisFragment lexique = page(activity, 1);
        // Page 1 lists the three catalogue rows whatever was picked on page 0.
        assertEquals(3, lexique.getAdapter().getItemCount());
        // Tapping 2 removes it and tapping 3 adds it, so the record goes from [2] to [3] and that
        // is what back returns.
        tap(lexique, "2");
        tap(lexique, "3");
        assertEquals(List.of("3"), analyses(returned(activity)));
    }

    @Test
    public void pullToRefreshReloadsTheCatalogueFromTheServer() throws Exception {
        AnalysisPagerActivity activity = start();
        BiologyAnalysisDaoImpl local = new BiologyAnalysisDaoImpl(mContext);
        // The old label is written after the activity has started, so only the refresh below can
        // replace it with the server's label.
        local.save(mEnvironment, bean("{'serverPK':'1','label':'Ancien'" + TUBE, BiologyAnalysisBeans.class));
        activity.onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Glycémie", local.findByServerPK(mEnvironment, "1").getLabel());
        // The spinner is off once the refresh has finished.
        assertFalse(activity.mSwipeRefresh.isRefreshing());
    }

    @Test
    public void commentAndResultDialogsWriteTheAnalysis() throws Exception {
        BiologyAnalysisDaoImpl local = new BiologyAnalysisDaoImpl(mContext);
        // Saved before start so page 1 lists both entries: c has a comment choice, and p has the
        // same result id with another input mode, for which the dialog asks for a photo.
        local.save(mEnvironment, bean("{'serverPK':'c','serverId':10,'code':'CRP','label':'CRP','valueChoice':'A jeun#',"
                + "'resultId':-70082,'inputModeResultId':-70090" + TUBE, BiologyAnalysisBeans.class));
        local.save(mEnvironment, bean("{'serverPK':'p','serverId':11,'code':'HBA','label':'HbA1c',"
                + "'resultId':-70082,'inputModeResultId':-70091" + TUBE, BiologyAnalysisBeans.class));
        AnalysisPagerActivity activity = start();
        AnalysisFragment lexique = page(activity, 1);

        // The first shortcut fills the comment; the asserted comment "A jeun" is c's valueChoice
        // without its trailing '#'.
        tap(lexique, "c");
        ((ViewGroup) dialog().findViewById(R.id.analysis_comment_input_shortcut)).getChildAt(0).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the comment dialog's OK, the latest dialog is the result dialog, and its OK is
        // disabled while the number field is empty.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog().findViewById(R.id.dialog_analysis_input_num)).setText("5.2");
        // With 5.2 typed, OK stores the value as c's result.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With a photo to take, OK waits for it while Cancel drops the analysis; a value typed then
        // cleared keeps OK off once the photo is there.
        tap(lexique, "p");
        assertTrue(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        ((EditText) dialog().findViewById(R.id.dialog_analysis_input_num)).setText("7");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog().findViewById(R.id.dialog_analysis_input_num)).setText("");
        // Params and the camera permission are set before the button is pressed; the press then
        // starts an activity for result, which is read and answered below with a file name.
        mEnvironment.setParams(new ThuitParamsDaoImpl(mContext).find(mEnvironment));
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        dialog().findViewById(R.id.dialog_analysis_camera_button).performClick();
        // Takes the intent started for result, so receiveResult can send the answer back to that
        // same request.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "photo.jpg"));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Cancel on p drops it, which is why the returned record holds only c.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SampleRecord record = returned(activity);
        assertEquals(List.of("c"), analyses(record));
        // The comment has no getter here: valueToTree turns the analysis bean into JSON and its
        // comment field is read from that.
        assertEquals("A jeun", JsonMapper.MAPPER.valueToTree(record.getAppointment().getAnalysisList().get(0)).get("comment").asText());
        DmdivResultBeans result = record.getAppointment().getDmdivResultList().get(0);
        // One result only, for c, since p was cancelled before a value was kept.
        assertEquals(1, record.getAppointment().getDmdivResultList().size());
        assertEquals("5.2", result.getResultValue1());
        assertEquals(Integer.valueOf(1), result.getResultType1());
        assertEquals(CatalogDao.DMDIV_TROD_DIVERS, result.getDmdivId());
        // Analysis id 10 is c's serverId, so the result is tied to its catalogue entry.
        assertEquals(Long.valueOf(10), result.getAnalysisId());
    }

    /**
     * A fragment of the app added without arguments.
     */
    public static class Bare extends ThuitFragment {
        /**
         * Exposes the inherited mEnvironment so the test can compare it with the application's.
         */
        Environment environment() {
            return mEnvironment;
        }
    }

    @Test
    public void fragmentWithoutArgumentsTakesTheApplicationsEnvironment() {
        Bare bare = new Bare();
        // commitNow adds the fragment at once, so it is attached before the assertion, with no
        // arguments given.
        start().getSupportFragmentManager().beginTransaction().add(bare, "bare").commitNow();
        // Same instance, not just an equal one: the fragment holds the application's environment
        // itself.
        assertSame(((ThuitApplication) mContext).getEnvironment(), bare.environment());
    }

    @Test
    public void photoReturnedAfterTheScreensRecreationIsDropped() throws Exception {
        // p's input mode makes the tap open the photo dialog, which the recreation below throws
        // away.
        new BiologyAnalysisDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'p','serverId':11,'code':'HBA','label':'HbA1c',"
                + "'resultId':-70082,'inputModeResultId':-70091" + TUBE, BiologyAnalysisBeans.class));
        ActivityController<AnalysisPagerActivity> controller = Robolectric.buildActivity(AnalysisPagerActivity.class,
                AnalysisPagerActivity.newInstance(mContext, new SampleRecordFactory(mContext, mEnvironment).withAppointment(new AppointmentBeans()).build())).setup();

        // the screen is recreated while the camera is open: its photo finds no dialog
        tap(page(controller.get(), 1), "p");
        // recreate() replaces the activity and its fragments, so the dialog opened by the tap no
        // longer exists.
        controller.recreate();
        // The page is looked up again because the fragment from before recreation belongs to the
        // old activity.
        AnalysisFragment lexique = page(controller.get(), 1);
        // The camera answer goes straight to the new fragment, which has no dialog to put the
        // photo in.
        lexique.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FILENAME, "photo.jpg"));
        // p, added at the tap, is still in the returned record after the photo is dropped.
        assertEquals(List.of("p"), analyses(returned(controller.get())));
    }

    /**
     * @return the record as another activity receives it: a copy
     */
    private static SampleRecord copy(SampleRecord pRecord) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and then reading back the record gives an object that shares nothing with the
        // original, so scanner changes reach the pager only through the result; every object the
        // record holds must be Serializable or writeObject throws.
        new ObjectOutputStream(bytes).writeObject(pRecord);
        return (SampleRecord) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Answers the scanner started by the tap with that result.
     */
    private static void scan(AnalysisPagerActivity pActivity, int pResult, String pKit) throws Exception {
        // The tap must have started AnalysisScannerActivity asking for QR codes only; if it
        // started nothing, or another screen, the test fails here.
        Intent scan = shadowOf(pActivity).getNextStartedActivityForResult().intent;
        assertEquals(AnalysisScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(List.of("QR_CODE"), scan.getStringArrayListExtra("fr.raldario.thuit.activities.ScannerActivity.types"));
        SampleRecord scanned = copy((SampleRecord) scan.getSerializableExtra(AnalysisScannerActivity.EXTRA_RECORD));
        // With no kit, the copied record goes back unchanged; a kit result carries analysis id 12,
        // d's serverId.
        if (pKit != null) {
            DmdivResultBeans kit = new DmdivResultBeans();
            kit.setAnalysisId(12L);
            kit.setProductExternalPk(pKit);
            scanned.getAppointment().getDmdivResultList().add(kit);
        }
        // The analysis extra is sent back as received, so the pager can match the answer to the
        // analysis that was tapped.
        shadowOf(pActivity).receiveResult(scan, pResult, new Intent().putExtra(AnalysisScannerActivity.EXTRA_RECORD, scanned)
                .putExtra(AnalysisScannerActivity.EXTRA_ANALYSIS, scan.getSerializableExtra(AnalysisScannerActivity.EXTRA_ANALYSIS)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deferredRapidTestTakesItsKitFromTheScanner() throws Exception {
        // d's serverId 12 matches the analysis id that scan() sets on the kit result.
        new BiologyAnalysisDaoImpl(mContext).save(mEnvironment, bean("{'serverPK':'d','serverId':12,'code':'TRD','label':'Test rapide',"
                + "'loincCode':'94558-4','resultId':-70081,'inputModeResultId':-70094" + TUBE, BiologyAnalysisBeans.class));
        AnalysisPagerActivity activity = start();
        AnalysisFragment lexique = page(activity, 1);

        tap(lexique, "d");
        // The first tap gets a cancelled answer with no kit; the assertions below show that it
        // leaves no result behind.
        scan(activity, Activity.RESULT_CANCELED, null);
        tap(lexique, "d");
        scan(activity, Activity.RESULT_OK, "K1");

        SampleRecord record = returned(activity);
        assertEquals(List.of("d"), analyses(record));
        assertEquals("K1", record.getAppointment().getDmdivResultList().get(0).getProductExternalPk());
        // Exactly one result, K1 from the second scan, even though d was tapped twice.
        assertEquals(1, record.getAppointment().getDmdivResultList().size());
    }
}
