/*
 * Runs whole flows of the app under Robolectric against a LaboratoryServer: login, the day's
 * appointment list, opening records from the list or the record scanner, doctor suggestions,
 * renewable prescriptions, attachments and reconnecting. Every test logs in through the login
 * helper. The flows go through background work and the network, so await alternates idling the
 * main looper with real sleeps until a condition holds, and fails after 400 rounds. appointments
 * chains login into the list activity that LoginActivity starts, and firstRecord and scanner build
 * on it. Each test instance gets its own server, closed after the test.
 */
package fr.raldario.thuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import labserver.LaboratoryServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final ThuitApplication mApplication = (ThuitApplication) RuntimeEnvironment.getApplication();
    private final LaboratoryServer mServer;

    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own server. Port 0 leaves
     * the actual port to getPort.
     */
    public LoginActivityTest() throws Exception {
        mServer = new LaboratoryServer(0);
    }

    @After
    public void stop() {
        mServer.close();
    }

    /**
     * Runs the main looper until the condition holds, while the background work goes on.
     */
    static void await(BooleanSupplier pCondition) throws InterruptedException {
        // Each round advances the looper clock by 25 ms and sleeps 25 ms of real time, so 400
        // rounds give up after at least 10 s of real time.
        for (int i = 0; i < 400; i++) {
            // Idling first lets posted results arrive before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (pCondition.getAsBoolean()) {
                return;
            }
            // The real sleep gives background threads and the server time to answer.
            Thread.sleep(25);
        }
        fail();
    }

    /**
     * Types the stand-in server's address, its sampler's login and the password, and logs in.
     */
    static void login(Activity pActivity, LaboratoryServer pServer, String pPassword) {
        ((EditText) pActivity.findViewById(R.id.login_laboratory)).setText("http://127.0.0.1:" + pServer.getPort());
        ((EditText) pActivity.findViewById(R.id.login_login)).setText("preleveur");
        ((EditText) pActivity.findViewById(R.id.login_password)).setText(pPassword);
        // Only clicks. An empty password is refused at once, while other outcomes arrive later, so
        // callers await them.
        pActivity.findViewById(R.id.login_button).performClick();
    }

    /**
     * Opens the record that the activity started, as the app does, and checks that its controls
     * let it open.
     */
    private static AppointmentActivity opened(Activity pActivity) {
        // Builds the next started activity as an AppointmentActivity, so the caller must just have
        // started one.
        AppointmentActivity record = Robolectric.buildActivity(AppointmentActivity.class, shadowOf(pActivity).getNextStartedActivity()).setup().get();
        // No dialog may be showing, and the record must not finish itself on opening.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(record.isFinishing());
        return record;
    }

    /**
     * Logs in to the stand-in as its sampler, as the app starts, and opens the day's list.
     */
    static ActivityController<AppointmentsActivity> appointments(LaboratoryServer pServer) throws InterruptedException {
        // false here; the reconnect test passes true and expects a result instead of the list.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.newInstance(RuntimeEnvironment.getApplication(), false)).setup().get();
        login(activity, pServer, "thuit2024");
        // Login finishes once it succeeds, and the activity it started next is the list.
        await(activity::isFinishing);
        return Robolectric.buildActivity(AppointmentsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * Logs in and opens the first row's record, MARTIN Jeanne's.
     */
    private AppointmentActivity firstRecord() throws Exception {
        RecyclerView list = appointments(mServer).get().findViewById(R.id.appointments_list);
        await(() -> list.getChildCount() > 0);
        // Position 0 has a view holder because the await above waits for a laid-out child.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list's context is the AppointmentsActivity that started the record.
        return opened((Activity) list.getContext());
    }

    /**
     * Logs in and opens the scanner from the day's list's menu.
     */
    private Intent scanner() throws InterruptedException {
        AppointmentsActivity appointments = appointments(mServer).get();
        // Menu item 0 starts RecordScannerActivity, as the first test checks.
        shadowOf(appointments).clickMenuItem(0);
        return shadowOf(appointments).getNextStartedActivity();
    }

    /**
     * Builds the scanner that the list started and has it read the code: a QR code, or a patient's
     * barcode of six digits.
     */
    private RecordScannerActivity scanned(Intent pScanner, String pCode) {
        shadowOf(mApplication).grantPermissions(Manifest.permission.CAMERA);
        RecordScannerActivity scan = Robolectric.buildActivity(RecordScannerActivity.class, pScanner).setup().get();
        // Codes longer than six characters are read as QR codes, the rest as CODE_128. For
        // example, 100001 is read as CODE_128 and SLCPREPAD:NMR:778899;CLT:abc; as a QR code.
        scan.barcodeResult(new BarcodeResult(new Result(pCode, null, null, pCode.length() > 6 ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128), null));
        return scan;
    }

    private static View row(RecyclerView pList, int pPosition) {
        // Returns the row's name view, whose visibility shows whether its section is folded.
        return pList.findViewHolderForAdapterPosition(pPosition).itemView.findViewById(R.id.row_appointment_name);
    }

    @Test
    public void loginOpensTheDaysAppointmentsWhoseHeaderTapFoldsItsSection() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newInstance(mApplication, false)).setup().get();
        login(activity, mServer, "thuit2024");
        await(activity::isFinishing);
        Environment environment = mApplication.getEnvironment();
        assertEquals("S1", environment.getSampler().getServerPK());
        // These values come from the server's answer to the login.
        assertEquals("101", environment.getLaboratoryPerformerPK());
        assertEquals("0102030405", environment.getEmergencyPhone());
        assertTrue(environment.getParams().getCovidLoincList().contains("94558-4"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        RecyclerView list = Robolectric.buildActivity(AppointmentsActivity.class, next).setup().get().findViewById(R.id.appointments_list);
        // Waits for four items and at least three laid-out rows, since positions 0 to 2 are read
        // below.
        await(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() > 2);
        assertEquals("MARTIN Jeanne", ((TextView) row(list, 0)).getText().toString());
        assertEquals("DURAND Paul", ((TextView) row(list, 1)).getText().toString());
        // the first row's failed send shows its message
        AppointmentsAdapter adapter = (AppointmentsAdapter) list.getAdapter();
        AppointmentBeans failed = adapter.getItem(0);
        // Setting an error message and refreshing the item makes its row show the error view.
        failed.setErrorMessage("Refusé");
        adapter.refresh(failed);
        await(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_appointment_error).isShown());

        // the first header, drawn at the top of the list, folds the sampler's two appointments
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // The list is drawn first so its header is painted at the top. A down and an up at (5,5)
        // then tap it.
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Folding hides both rows of the first section and the error view. Row 2 stays visible.
        await(() -> row(list, 0).getVisibility() == View.GONE);
        assertEquals(View.GONE, row(list, 1).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_appointment_error).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).getVisibility());

        // a row opens its record, the menu's item the scanner
        AppointmentsActivity appointments = (AppointmentsActivity) list.getContext();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Row 2 opens LEROY's record.
        SampleRecord record = (SampleRecord) opened(appointments).getIntent().getSerializableExtra(AppointmentActivity.EXTRA_RECORD);
        assertEquals("LEROY", record.getAppointment().getPatient().getName());
        shadowOf(appointments).clickMenuItem(0);
        assertEquals(RecordScannerActivity.class.getName(), shadowOf(appointments).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannerOpensThePatientsAndTheRapidTestKitsRecords() throws Exception {
        Intent scanner = scanner();
        AppointmentActivity record = null;
        // 100001 is a patient's barcode and the second text is a rapid test kit's QR code; both go
        // through the same scanner intent.
        for (String code : new String[]{"100001", "SLCPREPAD:NMR:778899;CLT:abc;"}) {
            RecordScannerActivity scan = scanned(scanner, code);
            // the kit's reading time may still run: the sampler goes on
            await(() -> shadowOf(scan).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // A dialog is confirmed, the looper idled and the dialog shadow reset, so the next
            // loop's check does not see it again.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                ShadowDialog.reset();
            }
            record = opened(scan);
            // The QR code opens PETIT's record, and the barcode opens MARTIN's.
            assertEquals(code.length() > 6 ? "PETIT" : "MARTIN", ((SampleRecord) record.getIntent()
                    .getSerializableExtra(AppointmentActivity.EXTRA_RECORD)).getAppointment().getPatient().getName());
        }
        // the kit's rapid test is the laboratory's analysis
        assertEquals("Test antigénique COVID-19", ((SampleRecord) record.getIntent()
                .getSerializableExtra(AppointmentActivity.EXTRA_RECORD)).getTrodAnalysis().getLabel());
    }

    @Test
    public void scannedPreRegistrationOpensARecordWithTheTestChosenAtTheScanOnce() throws Exception {
        // Formats the current time as yyyyMMddHHmmss, so the DRDV field of the scanned code
        // carries the present moment.
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        RecordScannerActivity scan = scanned(scanner(), "SLCINFPAT:VS:1;DRDV:" + date + ";DC:UFJFSU5TQ1JJUFRJT04x;");
        await(() -> shadowOf(scan).peekNextStartedActivity() != null);
        // the laboratory's one COVID test is chosen without asking; the record asks for its result
        AppointmentActivity record = Robolectric.buildActivity(AppointmentActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        // The record counts one analysis, the test chosen at the scan.
        assertEquals("1 analyse", ((TextView) record.findViewById(R.id.appointment_analysis_label)).getText().toString());
    }

    @Test
    public void typingADoctorsFirstLettersSuggestsTheLaboratorysDoctor() throws Exception {
        AppointmentActivity record = firstRecord();
        AppCompatAutoCompleteTextView lastName = record.findViewById(R.id.appointment_referring_doctor_lastname);
        // Three letters are typed, then the test waits for the suggestion adapter to fill.
        lastName.setText("ber");
        await(() -> lastName.getAdapter().getCount() > 0);
        // Picking suggestion 0 fills both the last name and the first name.
        lastName.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("BERNARD", lastName.getText().toString());
        assertEquals("Claire", ((TextView) record.findViewById(R.id.appointment_referring_doctor_firstname)).getText().toString());
    }

    @Test
    public void choosingThePatientsRenewablePrescriptionAddsItsAnalyses() throws Exception {
        AppointmentActivity record = firstRecord();
        RecyclerView renewables = record.findViewById(R.id.appoitment_renewable);
        // Waits for the patient's single renewable prescription to be laid out.
        await(() -> renewables.getChildCount() == 1);
        renewables.getChildAt(0).performClick();
        record.findViewById(R.id.appoitment_analysis).performClick();
        // The analysis screen receives the record with the prescription RX1 and its analyses
        // already added.
        SampleRecord chosen = (SampleRecord) shadowOf(record).getNextStartedActivity().getSerializableExtra(AnalysisPagerActivity.EXTRA_RECORD);
        assertEquals("RX1", chosen.getAppointment().getMainPrescription().getPrescription().getServerPK());
        // Labels are sorted so that the check does not depend on the list's order.
        assertEquals(Arrays.asList("Glycémie", "Numération formule sanguine"), chosen.getAppointment().getAnalysisList().stream()
                .map(analysis -> analysis.getAnalysis().getLabel()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void attachmentsScreenShowsThePatientsDocument() throws Exception {
        AppointmentActivity record = firstRecord();
        assertEquals("1 pièce jointe", ((TextView) record.findViewById(R.id.appointment_attachments_label)).getText().toString());
        record.findViewById(R.id.appoitment_attachments).performClick();
        AttachmentsActivity attachments = Robolectric.buildActivity(AttachmentsActivity.class, shadowOf(record).getNextStartedActivity()).setup().get();
        assertEquals("Carte vitale", AttachmentsActivityTest.row(attachments).getText().toString());
        // A left drawable on the row shows that the document is there, as in
        // AttachmentsActivityTest.
        assertNotNull(AttachmentsActivityTest.row(attachments).getCompoundDrawables()[0]);
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newInstance(mApplication, false)).setup().get();
        TextView error = activity.findViewById(R.id.login_error);
        // The empty password shows the error at once, without a server call to wait for.
        login(activity, mServer, "");
        assertEquals(View.VISIBLE, error.getVisibility());

        login(activity, mServer, "wrong");
        // The button is enabled again once the wrong-password answer has been handled.
        await(() -> activity.findViewById(R.id.login_button).isEnabled());
        assertEquals(activity.getString(R.string.login_error_password), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(activity.isFinishing());
        // A refused login leaves no environment on the application.
        assertNull(mApplication.getEnvironment());
    }

    @Test
    public void reconnectReturnsAndBroadcastsTheNewEnvironment() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        // Collects each ENVIRONMENT_REFRESH broadcast; the test waits for the first one.
        mApplication.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("ENVIRONMENT_REFRESH"));
        // true makes login return a result instead of starting the list.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, LoginActivity.newInstance(mApplication, true)).setup().get();
        login(activity, mServer, "thuit2024");
        await(() -> !broadcasts.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // In this mode no next activity is started, and the result carries the new environment.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("S1", mApplication.getEnvironment().getSampler().getServerPK());
    }
}
