/*
 * Runs the screen where a sampler fills in one sample record: patient, sample date, fasting,
 * referring doctor, prescriptions and attachments, analyses with their extra questions, tubes,
 * device and trod results, result transmission, laboratory care, deposit and urgency. onCreate
 * restores the SampleRecord from the intent or from saved state and passes it through three
 * controls that can refuse it. It then binds the views and calls one init method per section. Each
 * init reads the shared mSampleRecord together with the environment's sampler and params, and
 * writes the user's choices straight back into the appointment. Child activities receive the
 * record, and onActivityResult swaps in the copy they return and reruns the affected init methods.
 * The check methods drive the mandatory colouring and gate the clinic step, and leaving the screen
 * restarts the waiting queue that onCreate stopped.
 */
package fr.raldario.thuit.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.FormBeans;
import fr.raldario.core.beans.FormFieldBeans;
import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.sql.FormDaoImpl;
import fr.raldario.core.dao.sql.LandDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.FloatLabelSpinner;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.slc_med_core.dao.sql.TubeDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentRenewableAdapter;
import fr.raldario.thuit.activities.adapter.CatalogAdapter;
import fr.raldario.thuit.activities.adapter.CollectorAdapter;
import fr.raldario.thuit.activities.adapter.DoctorAdapter;
import fr.raldario.thuit.activities.adapter.LaboratoryCareAdapter;
import fr.raldario.thuit.activities.adapter.LandAdapter;
import fr.raldario.thuit.activities.adapter.PharmacyAdapter;
import fr.raldario.thuit.activities.adapter.TrodAdapter;
import fr.raldario.thuit.activities.adapter.TubeAdapter;
import fr.raldario.thuit.activities.analysis.AnalysisPagerActivity;
import fr.raldario.thuit.activities.analysis.AnalysisCommentDialog;
import fr.raldario.thuit.activities.analysis.AnalysisDmdivResultDialog;
import fr.raldario.thuit.activities.analysis.AnalysisDmdivResultDialogListener;
import fr.raldario.thuit.activities.dmdiv.CoagucheckActivity;
import fr.raldario.thuit.activities.dmdiv.LabpadActivity;
import fr.raldario.thuit.activities.sample.TubeScanGreinerActivity;
import fr.raldario.thuit.activities.sample.TubeScanStandardActivity;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.activities.utils.TimePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.record.SampleRecordException;
import fr.raldario.thuit.record.SampleRecordWaitingQueue;
import fr.raldario.thuit.sync.FileSync;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit.view.PatientView;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentAttachmentBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.dao.ThuitFormFieldDao;
import fr.raldario.thuit_core.dao.sql.EstablishmentSampleDaoImpl;
import fr.raldario.thuit_core.dao.sql.PrescriptionDaoImpl;
import fr.raldario.thuit_core.dao.sql.SamplerEstablishmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.Nammu;
import pl.tajchert.nammu.PermissionCallback;

/**
 * Every section reads and writes mSampleRecord directly, with no separate form model. Whatever the
 * widgets change is therefore already inside the appointment when the record is saved into state
 * or handed to a child activity.
 */
public class AppointmentActivity extends ThuitActivity {

    /**
     * Key for the serialized SampleRecord. It is used both for the intent built by newInstance and
     * for the saved instance state, so onCreate reads either bundle with the same key.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.AppointmentActivity.record";

    /**
     * Static, so it describes whichever instance last ran onStart or onStop. It is true from
     * onStart until onStop and is read through isActive.
     */
    private static boolean active = false;

    /**
     * The record being edited. It is replaced wholesale whenever a child activity returns its own
     * copy. Most listeners fetch the appointment through this field when they fire, which keeps
     * them working on the current copy.
     */
    private SampleRecord mSampleRecord;

    private CatalogAdapter mTransmissionAdapter;
    private PharmacyAdapter mPharmacyAdapter;
    private LaboratoryCareAdapter mLaboratoryCareAdapter;
    private CollectorAdapter mCollectorAdapter;
    private TubeAdapter mAdapterSample;
    private TrodAdapter mAdapterTrod;
    /**
     * Trod results that have a value, rebuilt by initTrod. The positions reported by the trod list
     * index into this list.
     */
    private List<DmdivResultBeans> mTrod;
    /**
     * Laboratory care multiple setting, taken from the sampler or, for a replacement sampler, from
     * the office link. initLaboratoryCare shows its section only when this equals "0", so a null
     * left by a DAO failure hides the section.
     */
    private String mLaboratoryCareMultiplePK;
    private Long mDepositRacingId;

    /**
     * Renewable prescriptions of the patient shown in the renewable list. Positions from the list
     * callbacks index into this list, so it must stay the list the adapter was given.
     */
    private List<PrescriptionBeans> mRenewables;

    private ImageView mImagePrescription;
    private TextView mTextPrescription;
    private TextView mTextPrescriptionDetail;

    private LandAdapter mCountryAdapter;
    private LandAdapter mForeignCountryAdapter;
    private Spinner mSpinnerTempAddressType;
    private Spinner mSpinnerTempAddressDepartment;
    private Spinner mSpinnerTempAddressCountry;
    private ArrayAdapter<CharSequence> mTempAddressTypeAdapter;
    private CatalogAdapter mTempAddressDepartmentAdapter;
    private LandAdapter mTempAddressCountryAdapter;
    private AppCompatAutoCompleteTextView mRefererringDoctorLastName;
    private AppCompatAutoCompleteTextView mRefererringDoctorFirstName;
    private TextInputEditText mInputTempAddressZipCode;
    private TextInputEditText mInputCampaignNumber;
    /** The watchers last added to these two fields, removed before their section is rebuilt */
    private TextWatcher mTempAddressZipCodeWatcher;
    private TextWatcher mCampaignNumberWatcher;

    private RelativeLayout mLayoutPrescription;
    private TextView mTextOtherPrescriptions;
    private TextView mTextAttachments;
    private TextView mTextAnalysis;
    private RelativeLayout mLayoutOtherPrescriptions;
    private RelativeLayout mLayoutAttachments;
    private RelativeLayout mLayoutAnalysis;

    private FloatLabelSpinner mSpinnerPatientResult;
    private FloatLabelSpinner mSpinnerPharmacy;
    private FloatLabelSpinner mSpinnerLaboratoryCare;
    private FloatLabelSpinner mSpinnerDeposit;

    private FloatLabelSpinner mSpinnerPatientTypology;
    private FloatLabelSpinner mSpinnerSymptomAppearance;
    private FloatLabelSpinner mSpinnerHealthProfessional;
    private FloatLabelSpinner mSpinnerContactCovid;
    private FloatLabelSpinner mSpinnerCountry;
    private FloatLabelSpinner mSpinnerForeignCountry;

    private CatalogAdapter mPatientTypologyAdapter;
    private CatalogAdapter mSymptomAppearanceAdapter;
    private CatalogAdapter mHealthProfessionalAdapter;
    private CatalogAdapter mContactCovidAdapter;


    private RelativeLayout mLayoutPatientTypology;
    private RelativeLayout mLayoutSymptomAppearance;
    private RelativeLayout mLayoutHealthProfessional;
    private RelativeLayout mLayoutContactCovid;
    private RelativeLayout mLayoutForeignCountry;
    private RelativeLayout mLayoutCountry;
    private RelativeLayout mLayoutTempAddress;
    private RelativeLayout mLayoutCampaignNumber;

    private RelativeLayout mLayoutPatientRedirect;
    private RelativeLayout mLayoutPrescriptionRedirect;
    private TextView mPatientRedirectTitle;
    private TextView mPrescriptionRedirectTitle;

    private LinearLayout mFastingLayout;
    private LinearLayout mLinearLayoutSample;
    private LinearLayout mLinearLayoutDmdiv;
    private RelativeLayout mDmdivCoagucheckView;
    private RelativeLayout mDmdivLabPadView;
    private TextView mDmdivLabPadTitle;
    private TextView mDmdivLabPadResult;
    private TextView mDmdivCoagucheckTitle;
    private TextView mDmdivCoagucheckValueTextField;
    private ImageButton deleteCoagucheck;
    /**
     * Result of the INR row found by initDmdivCoagucheck. The delete button removes exactly this
     * object from the appointment's result list.
     */
    private DmdivResultBeans dmdivCoagucheck;
    private DmdivResultBeans dmdivLabpad;

    private RelativeLayout mLayoutPharmacy;
    private RelativeLayout mLayoutLaboratoryCare;
    private RelativeLayout mLayoutDeposit;

    private RelativeLayout mLayoutPatientResult;
    private LinearLayout mLinearLayoutTrod;
    private LinearLayout mLinearLayoutAnalysis;

    private LinearLayout mLinearLayoutAttachment;
    private RecyclerView mRecyclerViewSample;

    private AppointmentRenewableAdapter mAdapterRenewable;
    private RecyclerView mRecyclerViewTrod;

    private TextView mVisualisation;
    /**
     * Result dialog opened most recently, either from the trod list or from requestDmdivResult.
     * saveDmdiv reads the entered values from it, and onActivityResult gives it the picture when
     * code 2 returns. The field keeps its value after the dialog closes.
     */
    private AnalysisDmdivResultDialog mResultAnalysisDialog;

    /**
     * Order matters here. The record must be read first, and the three controls may abandon the
     * screen before any view is bound. mLaboratoryCareMultiplePK and the sample date are set
     * before the section init methods that read them.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appointment);
        // The waiting queue is stopped while this record is open. onBackPressed starts it again
        // when a finished record is left or an open one abandoned.
        SampleRecordWaitingQueue.getInstance().stopQueue();

        // On a fresh start the record comes from the intent extras built by newInstance. After
        // recreation it comes from the bundle written by onSaveInstanceState, which already holds
        // the edits made before.
        mSampleRecord = (SampleRecord) (savedInstanceState == null ? getIntent().getExtras() : savedInstanceState).getSerializable(EXTRA_RECORD);

        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        // An open appointment shows a delete icon on the home button, and onOptionsItemSelected
        // routes that button to the back confirmation.
        if (!appointment.isOver()) {
            getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_delete);
        }

        if (mEnvironment.getOffice() != null) {
            mDepositRacingId = mEnvironment.getOffice().getDepositRacingId();
        }

        // Each control throws SampleRecordException with a ready-made message. The first failure
        // stops the rest: for example, a dead patient is reported without the laboratory keys
        // being looked at.
        try {
            controlPatient();
            controlLaboratory();
            controlAnalysis();
        } catch (SampleRecordException e) {
            Logger.log(LogLevel.WARNING, this, mEnvironment, e.getMessage());
            Logger.log(LogLevel.INFO, this, mEnvironment, e.getMessage());
            // The dialog cannot be cancelled and its only button finishes the activity, so a
            // refused record is never shown for editing.
            new AlertDialog.Builder(this)
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(R.string._back, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create()
                    .show();
            // Leaves onCreate with no view bound and no section initialised, so only the dialog is
            // usable until finish.
            return;
        }

        // Finished appointments are read-only, so they skip both the permission request and the
        // creation log.
        if (!appointment.isOver()) {
            // The sync permission is asked only on API levels 23 to 28. Below 23, permissions are
            // granted at install time, and from 29 on this request is not made at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                PermissionRequest.checkRecordSyncPermission(this, new PermissionCallback() {
                    // Nothing to do when the permission is granted, because the screen is already
                    // being built below.
                    @Override
                    public void permissionGranted() {

                    }

                    @Override
                    public void permissionRefused() {
                        Logger.log(LogLevel.ERROR, AppointmentActivity.this, mEnvironment, "Permissions refusées",
                                getClass(), "onCreate");
                        // Intent for this app's page in the system settings, where the user can
                        // grant the refused permission by hand.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        intent.setData(uri);
                        // Some devices have no activity for the settings intent. In that case the
                        // dialog offers only cancel, which closes the screen.
                        final boolean hasSettings = intent.resolveActivityInfo(getPackageManager(), 0) != null;

                        AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentActivity.this)
                                .setMessage(getString(R.string.permission_error_record_sync))
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        if (hasSettings) {
                            String message = getString(R.string.permission_settings);
                            builder.setPositiveButton(message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        // The dialog cannot be cancelled, so the user must either go to settings
                        // or close the screen, and both choices finish the activity.
                        builder.setCancelable(false).create().show();
                    }
                });
            }

            // The log uses the patient's external key, which is the same key onBackPressed writes
            // when the record is abandoned.
            Logger.log(LogLevel.INFO, this, mEnvironment, "Création d'un dossier pour le patient " + appointment.getPatient().getExternalPk(),
                    getClass(), "onCreate");
        }

        mVisualisation = findViewById(R.id.appointment_visualisation);
        mFastingLayout = findViewById(R.id.appointment_layout_fasting);

        mRefererringDoctorLastName = findViewById(R.id.appointment_referring_doctor_lastname);
        mRefererringDoctorFirstName = findViewById(R.id.appointment_referring_doctor_firstname);

        mLinearLayoutAttachment = findViewById(R.id.appointment_attachment_linear_layout);
        mLayoutPrescription = findViewById(R.id.appointment_prescription);
        mImagePrescription = findViewById(R.id.appointment_prescription_image);
        mTextPrescription = findViewById(R.id.appointment_prescription_label);
        mTextPrescriptionDetail = findViewById(R.id.appointment_prescription_label_detail);

        // The renewable list sits inside the scrolling page. Disabling nested scrolling lets the
        // page scroll as one whole instead of the list taking the gesture.
        RecyclerView recyclerViewRenewable = findViewById(R.id.appoitment_renewable);
        recyclerViewRenewable.setLayoutManager(new LinearLayoutManager(this));
        ViewCompat.setNestedScrollingEnabled(recyclerViewRenewable, false);
        mAdapterRenewable = new AppointmentRenewableAdapter(this, mEnvironment);
        recyclerViewRenewable.setAdapter(mAdapterRenewable);
        mAdapterRenewable.setSelectedListener(selectedListenerRenewable);

        mLayoutOtherPrescriptions = findViewById(R.id.appoitment_other_prescriptions);
        mTextOtherPrescriptions = findViewById(R.id.appointment_other_prescriptions_label);
        mLayoutAttachments = findViewById(R.id.appoitment_attachments);
        mTextAttachments = findViewById(R.id.appointment_attachments_label);

        mLinearLayoutAnalysis = findViewById(R.id.appointment_analysis_linear_layout);
        mLayoutAnalysis = findViewById(R.id.appoitment_analysis);
        mTextAnalysis = findViewById(R.id.appointment_analysis_label);

        mLayoutPatientTypology = findViewById(R.id.appointment_patient_typology);
        mSpinnerPatientTypology = findViewById(R.id.appointment_patient_typology_label);
        // The catalog adapters below are only built here. The matching init methods attach them to
        // their spinners, and do so again each time initAnalysis reruns.
        mPatientTypologyAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_PATIENT_TYPOLOGY);
        mLayoutSymptomAppearance = findViewById(R.id.appointment_symptom_appearance);
        mSpinnerSymptomAppearance = findViewById(R.id.appointment_symptom_appearance_label);
        mSymptomAppearanceAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_SYMPTOM_APPEARANCE);
        mLayoutHealthProfessional = findViewById(R.id.appointment_health_professional);
        mSpinnerHealthProfessional = findViewById(R.id.appointment_health_professional_label);
        mHealthProfessionalAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_HEALTH_PROFESSIONAL);
        mLayoutContactCovid = findViewById(R.id.appointment_contact_covid);
        mSpinnerContactCovid = findViewById(R.id.appointment_contact_covid_label);
        mContactCovidAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_CONTACT_COVID);
        mLayoutCountry = findViewById(R.id.appointment_country);
        mSpinnerCountry = findViewById(R.id.appointment_country_label);
        mCountryAdapter = new LandAdapter(this, mEnvironment);
        mLayoutForeignCountry = findViewById(R.id.appointment_foreign_country);
        mSpinnerForeignCountry = findViewById(R.id.appointment_foreign_country_label);
        mForeignCountryAdapter = new LandAdapter(this, mEnvironment, true);
        mLayoutTempAddress = findViewById(R.id.appointment_temp_address);
        mSpinnerTempAddressType = findViewById(R.id.appointment_temp_address_type);
        // The choices of the temporary address type come from a string array. initTempAddress
        // selects one by its label, and its listener maps positions 0, 1 and 2 to zip code,
        // department and country.
        mTempAddressTypeAdapter = ArrayAdapter.createFromResource(this, R.array.appointment_temp_address_type, R.layout.row_spinner_label_left);
        mInputTempAddressZipCode = findViewById(R.id.appointment_temp_address_zipcode);
        mSpinnerTempAddressDepartment = findViewById(R.id.appointment_temp_address_department);
        mSpinnerTempAddressCountry = findViewById(R.id.appointment_temp_address_country);
        mTempAddressDepartmentAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_DEPARTMENT, true);
        mTempAddressCountryAdapter = new LandAdapter(this, mEnvironment, true);
        mLayoutCampaignNumber = findViewById(R.id.appointment_campaign_number);
        mInputCampaignNumber = findViewById(R.id.appointment_campaign_number_input);
        mLayoutPatientRedirect = findViewById(R.id.appointment_patient_redirect);
        mPatientRedirectTitle = findViewById(R.id.appointment_patient_redirect_title);
        mLayoutPrescriptionRedirect = findViewById(R.id.appointment_prescription_redirect);
        mPrescriptionRedirectTitle = findViewById(R.id.appointment_prescription_redirect_title);

        mLinearLayoutSample = findViewById(R.id.appointment_sample_linear_layout);
        mRecyclerViewSample = findViewById(R.id.appointment_sample);

        mLinearLayoutDmdiv = findViewById(R.id.appointment_dmdiv_linear_layout);
        mDmdivCoagucheckView = findViewById(R.id.dmdivCoagucheckView);
        mDmdivLabPadView = findViewById(R.id.dmdivLabPadView);
        mDmdivLabPadTitle = findViewById(R.id.dmdivLabPadTitle);
        mDmdivLabPadResult = findViewById(R.id.appointment_labpad_result);
        mDmdivCoagucheckTitle = findViewById(R.id.dmdivCoagucheckTitle);
        mDmdivCoagucheckValueTextField = findViewById(R.id.dmdivCoagucheckValueTextField);
        deleteCoagucheck = findViewById(R.id.deleteCoagucheck);
        mLinearLayoutTrod = findViewById(R.id.appointment_trod_linear_layout);
        mRecyclerViewTrod = findViewById(R.id.appointment_trod);

        mLayoutPatientResult = findViewById(R.id.appointment_patient_result);
        mSpinnerPatientResult = findViewById(R.id.appointment_patient_result_label);
        mTransmissionAdapter = new CatalogAdapter(this, mEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT);
        mLayoutPharmacy = findViewById(R.id.appointment_pharmacy);
        mSpinnerPharmacy = findViewById(R.id.appointment_pharmacy_label);
        mPharmacyAdapter = new PharmacyAdapter(this, mEnvironment);
        mLayoutLaboratoryCare = findViewById(R.id.appointment_laboratory_care);
        mSpinnerLaboratoryCare = findViewById(R.id.appointment_laboratory_care_label);
        mLaboratoryCareAdapter = new LaboratoryCareAdapter(this, mEnvironment);
        mLayoutDeposit = findViewById(R.id.appointment_deposit);
        mSpinnerDeposit = findViewById(R.id.appointment_deposit_label);
        mCollectorAdapter = new CollectorAdapter(this, mEnvironment);

        // A new record gets the current time as its sample date, so initHeader always has a date
        // to format and the pickers start from now.
        if (appointment.getDateSample() == null) {
            appointment.setDateSample(new Date());
        }

        // A replacement sampler takes the laboratory care multiple id from the link between the
        // office's establishment and the sampler. Any other sampler uses its own value.
        try {
            if (mEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {
                mLaboratoryCareMultiplePK = Long.toString(new SamplerEstablishmentDaoImpl(this)
                        .findByEstablishmentSample(mEnvironment, Long.parseLong(mEnvironment.getOffice().getServerPK()))
                        .getLaboratoryCareMultipleId());
            } else {
                mLaboratoryCareMultiplePK = mEnvironment.getSampler().getLaboratoryCareMultiplePK();
            }
        } catch (DaoException e) {
            // The failure is only reported. mLaboratoryCareMultiplePK stays null, and
            // initLaboratoryCare then hides its row.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // The visualisation banner tells a read-only record apart from one that is being edited.
        if (mSampleRecord.getAppointment().isOver()) {
            mVisualisation.setVisibility(View.VISIBLE);
        } else {
            mVisualisation.setVisibility(View.GONE);
        }

        // setHeaderColor needs no data beyond the patient's sex, and initHeader also fills the
        // patient card, fasting and doctor parts. Each later init decides its own visibility from
        // the sampler and the params.
        setHeaderColor();
        initHeader();
        initAttachements();
        initAnalysis();
        initSample();
        initDmdiv();
        initTrod();
        initPatientResult();
        initPharmacy();
        initLaboratoryCare();
        initDeposit();
        initUrgent();
    }

    /**
     * Marks the screen as started, for isActive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Clears the flag whenever the screen stops, including when another activity covers it
     * completely.
     */
    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Lets code that holds no reference to the activity ask whether this screen is between onStart
     * and onStop.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * Colours the patient card and the section headers by the patient's sex. "M" and "F" have
     * their own palettes, and any other value, including null, uses the unknown palette. It runs
     * again after the patient screen returns, because the sex may have changed.
     */
    private void setHeaderColor() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        final GradientDrawable gradientPatientLayout;
        final GradientDrawable gradientSectionLayout;

        // The constant comes first in equals, so a null sex falls through to the unknown colours
        // without an exception.
        if ("M".equals(appointment.getPatient().getSex())) {
            gradientPatientLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_male), getResources().getColor(R.color.section_male_gradient)});
            gradientSectionLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_male), getResources().getColor(R.color.section_male_gradient)});
        } else if ("F".equals(appointment.getPatient().getSex())) {
            gradientPatientLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_female), getResources().getColor(R.color.section_female_gradient)});
            gradientSectionLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_female), getResources().getColor(R.color.section_female_gradient)});
        } else {
            gradientPatientLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_unknow), getResources().getColor(R.color.section_unknow_gradient)});
            gradientSectionLayout = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_unknow), getResources().getColor(R.color.section_unknow_gradient)});
        }

        // The patient card is rounded on all four corners, while section headers round only their
        // top two. The radii array lists x and y for top-left, top-right, bottom-right and
        // bottom-left, so the last four zeros keep the bottom square.
        gradientPatientLayout.setCornerRadius(15F);
        gradientSectionLayout.setCornerRadii(new float[]{15F, 15F, 15F, 15F, 0F, 0F, 0F, 0F});
        // One section drawable serves all seven section headers below.
        findViewById(R.id.patient_layout).setBackground(gradientPatientLayout);
        findViewById(R.id.appointment_information_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_attachment_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_analysis_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_sample_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_dmdiv_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_trod_layout).setBackground(gradientSectionLayout);
        findViewById(R.id.appointment_transmission_layout).setBackground(gradientSectionLayout);
    }

    /**
     * Fills the header: patient card, sample date and time, fasting badge, access text, fasting
     * buttons and referring doctor. The two date fields only display the sample date, and the
     * callbacks of datePicker and timePicker rewrite them after a change.
     */
    private void initHeader() {
        initPatient();

        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        final EditText date = findViewById(R.id.booking_date);
        // Long date style for the day and the device time format for the hour, both taken from the
        // same sample date.
        java.text.DateFormat df = DateFormat.getLongDateFormat(getApplicationContext());
        date.setText(df.format(appointment.getDateSample()));

        final EditText time = findViewById(R.id.appointment_time);
        df = DateFormat.getTimeFormat(getApplicationContext());
        time.setText(df.format(appointment.getDateSample()));

        final TextView fasting = findViewById(R.id.appointment_fasting);
        // The fasting badge shows for the fasting mode and for the urgent-and-fasting mode. Every
        // other mode id, including null, hides it.
        if (CatalogDao.APPOINTMENT_MODE_FASTING.equals(appointment.getModeId())
                || CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            fasting.setVisibility(View.VISIBLE);
        } else {
            fasting.setVisibility(View.GONE);
        }

        final TextView access = findViewById(R.id.appointment_access);
        // No appointment place hides the access line; otherwise the line shows the place text as
        // stored.
        if (mSampleRecord.getAppointment().getAppointmentPlace() == null) {
            access.setVisibility(View.GONE);
        } else {
            access.setText(mSampleRecord.getAppointment().getAppointmentPlace());
        }

        // A read-only record cannot change its date or time.
        if (appointment.isOver()) {
            date.setEnabled(false);
            time.setEnabled(false);
        }

        initFasting();
        initDoctor();
    }

    /**
     * Shows the patient and tints the edit icon with the mandatory colour while checkPatient
     * fails, so missing patient data is visible at once. It reruns after the patient screen
     * returns.
     */
    private void initPatient() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final PatientBeans patientBeans = appointment.getPatient();
        final PatientView patientView = findViewById(R.id.appointment_patient);
        // The patient card is enabled only while the appointment is open.
        patientView.setEnabled(!appointment.isOver());

        patientView.setPatient(patientBeans);

        if (!checkPatient()) {
            patientView.getEditIcon().setColorFilter(ContextCompat.getColor(this, R.color.constant_mandatory_gradient));
        } else {
            patientView.getEditIcon().setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    /**
     * Builds one button per fasting catalog entry, two per row, but only when there are at least
     * two entries. With zero or one entry the block is hidden, and checkFasting then requires no
     * choice.
     */
    private void initFasting() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final List<CatalogBeans> catalog = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_FASTING);
        if (catalog.size() >= 2) {
            LinearLayout row = null;
            for (int i = 0; i < catalog.size(); i++) {
                final CatalogBeans fasting = catalog.get(i);
                Button bt = new Button(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                lp.setMargins(8, 8, 8, 8);
                bt.setLayoutParams(lp);
                // Even indexes open a new row, so entries 0 and 1 share a row and 2 and 3 the
                // next. With three entries the third button sits alone at half width, because the
                // row's weight sum is 2 and each button weighs 1.
                if ((i & 1) == 0) {
                    row = new LinearLayout(this);
                    row.setWeightSum(2);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(lp2);
                    mFastingLayout.addView(row);
                }

                bt.setText(fasting.getLabel());
                bt.setSelected(false);
                bt.setBackgroundColor(Color.WHITE);
                bt.setTextColor(ContextCompat.getColor(this, R.color.constant_mandatory_gradient));
                bt.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                // The server id is the tag that updateFasting uses to find this button again.
                bt.setTag(fasting.getServerId());
                // Open records get a click handler that stores the chosen id and restyles every
                // button. Finished records keep inert buttons.
                if (!appointment.isOver()) {
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Logger.log(LogLevel.DEBUG, AppointmentActivity.this,
                                    mEnvironment, "Fasting " + fasting.getServerId() + " selected",
                                    AppointmentActivity.this.getClass(), "initFasting");
                            mSampleRecord.getAppointment().setFoodConsumptionId(fasting.getServerId());
                            updateFasting();
                        }
                    });
                }
                // row is never null here, because index 0 always creates the first row.
                row.addView(bt);
            }
            // Applies the saved choice once every button exists, since updateFasting looks each
            // one up by its tag.
            updateFasting();
        } else {
            mFastingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles every fasting button from the appointment's food consumption id. The matching
     * button is filled and checked, and the others are white.
     */
    private void updateFasting() {
        // The catalog is read again rather than kept from initFasting. The loop expects the same
        // entries, since each button is found by its tag.
        final List<CatalogBeans> catalog = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_FASTING);
        for (CatalogBeans fasting : catalog) {
            Button bt = mFastingLayout.findViewWithTag(fasting.getServerId());
            if (fasting.getServerId().equals(mSampleRecord.getAppointment().getFoodConsumptionId())) {
                bt.setSelected(true);
                bt.setBackgroundColor(ContextCompat.getColor(this, R.color.neutral));
                bt.setTextColor(Color.WHITE);
                bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                bt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_checkbox_checked, 0, 0, 0);
            } else {
                bt.setSelected(false);
                // With no choice yet, every button's text uses the mandatory colour. Once one is
                // picked, the other buttons switch to neutral text.
                if (mSampleRecord.getAppointment().getFoodConsumptionId() == null)
                    bt.setTextColor(ContextCompat.getColor(this, R.color.constant_mandatory_gradient));
                else bt.setTextColor(ContextCompat.getColor(this, R.color.neutral));
                bt.setBackgroundColor(Color.WHITE);
                bt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                bt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * Shows the referring doctor as a linked doctor object when one is set, and as the free-text
     * names otherwise. On an open record, both fields get an autocomplete over the same adapter
     * and a watcher that unlinks the doctor once the typed text no longer matches.
     */
    private void initDoctor() {

        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (appointment.getReferringDoctor() != null) {
            mRefererringDoctorLastName.setText(appointment.getReferringDoctor().getName());
            mRefererringDoctorFirstName.setText(appointment.getReferringDoctor().getFirstName());
        } else {
            mRefererringDoctorLastName.setText(appointment.getReferringDoctorName());
            mRefererringDoctorFirstName.setText(appointment.getReferringDoctorFirstName());
        }
        if (appointment.isOver()) {
            mRefererringDoctorLastName.setEnabled(false);
            mRefererringDoctorFirstName.setEnabled(false);
        } else {
            // A single adapter serves both fields and is given both views.
            final DoctorAdapter doctorAdapter = new DoctorAdapter(this, mEnvironment, mRefererringDoctorLastName, mRefererringDoctorFirstName);
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onDoctorSelected(doctorAdapter.getItem(position));
                }
            };
            // Shared by the last-name and first-name fields. The doctor stays linked only while
            // both fields equal its names ignoring case. Any other edit unlinks it from both the
            // appointment and the patient and stores the typed text instead.
            final TextWatcher referringDoctorTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final AppointmentBeans appointment = mSampleRecord.getAppointment();
                    final CityDoctorBeans referringDoctor = appointment.getReferringDoctor();
                    // Example: a linked doctor named ABC survives retyping "abc", but one extra
                    // letter unlinks it and saves the two fields as free text.
                    if (referringDoctor == null ||
                            !mRefererringDoctorLastName.getText().toString().equalsIgnoreCase(referringDoctor.getName()) ||
                            !mRefererringDoctorFirstName.getText().toString().equalsIgnoreCase(referringDoctor.getFirstName())) {
                        appointment.getPatient().setReferringDoctor(null);
                        appointment.setReferringDoctor(null);
                        appointment.setReferringDoctorName(mRefererringDoctorLastName.getText().toString());
                        appointment.setReferringDoctorFirstName(mRefererringDoctorFirstName.getText().toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            // Suggestions start after one typed character.
            mRefererringDoctorLastName.setThreshold(1);
            mRefererringDoctorLastName.setAdapter(doctorAdapter);
            mRefererringDoctorLastName.setOnItemClickListener(onItemClickListener);
            mRefererringDoctorLastName.addTextChangedListener(referringDoctorTextWatcher);
            mRefererringDoctorFirstName.setThreshold(1);
            mRefererringDoctorFirstName.setAdapter(doctorAdapter);
            mRefererringDoctorFirstName.setOnItemClickListener(onItemClickListener);
            mRefererringDoctorFirstName.addTextChangedListener(referringDoctorTextWatcher);
        }
    }

    /**
     * Links a doctor picked from the suggestions. The setText calls come first because each one
     * fires the watcher, which may unlink the old doctor and store free text. The assignments
     * after them then link the new doctor and clear those free-text names.
     */
    private void onDoctorSelected(CityDoctorBeans cityDoctor) {
        mRefererringDoctorLastName.setText(cityDoctor.getName());
        mRefererringDoctorFirstName.setText(cityDoctor.getFirstName());
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        appointment.getPatient().setReferringDoctor(cityDoctor);
        appointment.setReferringDoctor(cityDoctor);
        appointment.setReferringDoctorName(null);
        appointment.setReferringDoctorFirstName(null);
    }

    /**
     * Section input bits 1, 2 and 4 control the prescription, other prescriptions and attachment
     * rows. If none of them is set, or the sampler's phone prescription setting is not "0", the
     * whole block hides. Example: sectionInput 0x18 has none of the three bits and hides it.
     */
    private void initAttachements() {
        if (!"0".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) ||
                (mEnvironment.getParams().getSectionInput() & 7) == 0) {
            mLinearLayoutAttachment.setVisibility(View.GONE);
        } else {
            initPrescription();
            initRenewable();
            initAttachment();
            initOtherPrescriptions();
        }
    }

    /**
     * Shows the main prescription row when section bit 1 is set and the phone prescription setting
     * is "0". The row states whether a main prescription is attached and, when one is, what
     * validity remains.
     */
    private void initPrescription() {
        if (!"0".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) ||
                (mEnvironment.getParams().getSectionInput() & 1) == 0) {
            mLayoutPrescription.setVisibility(View.GONE);
        } else {
            final AppointmentPrescriptionBeans appointmentPrescription = mSampleRecord.getAppointment().getMainPrescription();
            // With no main prescription, the row invites the user to create one and the detail
            // line is hidden.
            if (appointmentPrescription == null) {
                mTextPrescription.setText(R.string.appointment_label_new_prescription);
                mTextPrescriptionDetail.setVisibility(View.GONE);
                mTextPrescriptionDetail.setText(null);
            } else {
                mTextPrescription.setText(R.string.appointment_label_attachment_prescription_selected);
                PrescriptionBeans prescription = appointmentPrescription.getPrescription();
                // There are four cases, chosen by end date and renewal count. Example:
                // multipleNumber 3 with 1 appointment already counted gives diff 2, shown together
                // with the end date when there is one and alone when there is not. With neither an
                // end date nor a count, no detail is shown.
                if (prescription.getEndDate() != null && prescription.getMultipleNumber() > 0) {
                    mTextPrescriptionDetail.setVisibility(View.VISIBLE);
                    java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                    int diff = prescription.getMultipleNumber() - prescription.getMultipleAppointmentCount();
                    final String text = getResources().getQuantityString(R.plurals.appointment_label_attachment_prescription_validity_date_number,
                            diff, diff, df.format(prescription.getEndDate()));
                    mTextPrescriptionDetail.setText(text);
                } else if (prescription.getEndDate() != null) {
                    mTextPrescriptionDetail.setVisibility(View.VISIBLE);
                    java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
                    final String text = getResources().getString(R.string.appointment_label_attachment_prescription_validity_date,
                            df.format(prescription.getEndDate()));
                    mTextPrescriptionDetail.setText(text);
                } else if (prescription.getMultipleNumber() > 0) {
                    mTextPrescriptionDetail.setVisibility(View.VISIBLE);
                    int diff = prescription.getMultipleNumber() - prescription.getMultipleAppointmentCount();
                    final String text = getResources().getQuantityString(R.plurals.appointment_label_attachment_prescription_validity_number,
                            diff, diff);
                    mTextPrescriptionDetail.setText(text);
                } else {
                    mTextPrescriptionDetail.setVisibility(View.GONE);
                    mTextPrescriptionDetail.setText(null);
                }
            }

            // The plus image is set whether or not a prescription is attached.
            mImagePrescription.setImageResource(R.drawable.btn_appointment_plus);

            // Tapping opens the prescription screen with the current main prescription, or with
            // null to create a new one. Its result comes back as request code 1.
            mLayoutPrescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppointmentPrescriptionBeans ap = mSampleRecord.getAppointment().getMainPrescription();
                    PrescriptionBeans prescription = null;
                    if (ap != null) {
                        prescription = ap.getPrescription();
                    }
                    startActivityForResult(PrescriptionActivity.newInstance(AppointmentActivity.this, mSampleRecord, prescription, true), 1);
                }
            });

            // The label takes the mandatory colour while checkPrescription fails.
            if (checkPrescription()) {
                mTextPrescription.setTextColor(getResources().getColor(R.color.neutral));
            } else {
                mTextPrescription.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
            }
        }
    }

    /**
     * Handles the renewable prescription list. A long press opens the downloaded file full screen.
     * A tap first drops the current main prescription and the analyses it brought. Tapping that
     * same prescription stops there as a deselect; any other becomes the new main prescription
     * once all its analyses pass the check.
     */
    private SelectedListener selectedListenerRenewable = new SelectedListener() {
        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
            // With no local link the file has not been downloaded yet, so the method returns false
            // and nothing opens.
            PrescriptionBeans p = mRenewables.get(position);
            if (p.getEnclosure().getLink() == null) {
                return false;
            }
            EnclosureBeans enclosure = p.getEnclosure();
            File f = new File(getFilesDir(), enclosure.getLink());
            String extension = enclosure.getOriginalFileName();
            // The extension is the text after the last dot of the original name, so "scan.pdf"
            // gives "pdf". A name without a dot is passed whole, because lastIndexOf gives -1 and
            // substring then starts at 0.
            extension = extension.substring(extension.lastIndexOf('.') + 1);
            startActivity(ImageFullScreenActivity.newInstance(AppointmentActivity.this, f.getAbsolutePath(), extension));
            return true;
        }

        @Override
        public void onSelectedItem(Context context, Environment environment, View v, int position) {

            final AppointmentBeans appointment = mSampleRecord.getAppointment();
            // Taps are ignored on a finished appointment.
            if (appointment.isOver()) {
                return;
            }

            final AppointmentPrescriptionBeans appointmentPrescription = mSampleRecord.getAppointment().getMainPrescription();
            final PrescriptionBeans renewable = mRenewables.get(position);

            if (appointmentPrescription != null) {
                Set<String> mainAnalysisPK = new HashSet<>();
                if (appointmentPrescription.getPrescription().getAnalysisIdList() != null && !appointmentPrescription.getPrescription().getAnalysisIdList().isEmpty()) {
                    // Analysis ids are separated by '#'. Blank pieces, such as the empty one
                    // before a leading '#', are skipped, so "#12#34#" yields 12 and 34.
                    for (String id : appointmentPrescription.getPrescription().getAnalysisIdList().split("#")) {
                        if (!id.trim().isEmpty()) {
                            mainAnalysisPK.add(id);
                        }
                    }
                }
                // Removes each analysis of the old main prescription that the record allows to
                // remove, together with its answered flag and any device result. Analyses the
                // record refuses to remove stay on the appointment.
                for (String id : mainAnalysisPK) {
                    for (Iterator<AnalysisBeans> analysisBeansIterator = appointment.getAnalysisList().iterator(); analysisBeansIterator.hasNext(); ) {
                        final AnalysisBeans analysisBeans = analysisBeansIterator.next();
                        if (id.equals(analysisBeans.getAnalysisPK()) &&
                                mSampleRecord.canBeRemove(context, analysisBeans, environment)) {
                            mSampleRecord.removeAnalysisAnswered(analysisBeans.getAnalysis());
                            analysisBeansIterator.remove();
                            final DmdivResultBeans dmdivResultBeans = mSampleRecord.getDmdivResult(analysisBeans.getAnalysis());
                            if (dmdivResultBeans != null) {
                                appointment.getDmdivResultList().remove(dmdivResultBeans);
                            }
                            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Analysis removed " + analysisBeans.getAnalysis().getCode());
                        }
                    }
                }
                // The old main prescription is detached in every case, including the deselect just
                // below.
                appointment.removePrescription(appointmentPrescription.getPrescription());
                // Tapping the prescription that was already main acts as a toggle: after the
                // removal, the sections are refreshed and nothing is added.
                if (appointmentPrescription.getPrescription().equals(renewable)) {
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Prescription " + renewable.getServerId() + " deselected", getClass(), "onSelectedItem");
                    initPrescription();
                    mAdapterRenewable.setSampleRecord(mSampleRecord);
                    initAnalysis();
                    initSample();
                    initDmdiv();
                    initTrod();
                    return;
                }
            }

            // A set, so an id listed twice in the prescription adds only one analysis.
            Set<String> analysisPKs = new HashSet<>();
            if (!(renewable.getAnalysisIdList() == null || renewable.getAnalysisIdList().isEmpty())) {
                for (String id : renewable.getAnalysisIdList().split("#")) {
                    if (!id.trim().isEmpty()) {
                        analysisPKs.add(id);
                    }
                }
            }

            for (String id : analysisPKs) {
                final BiologyAnalysisBeans analysisBeans = new BiologyAnalysisDaoImpl(AppointmentActivity.this).findByServerPK(mEnvironment, id);
                // Every analysis of the new prescription must exist locally and list the
                // laboratory performer in its platform field. The field is matched as "#id#", so
                // id 12 does not match 123. On the first failure nothing is added, but the
                // previous main prescription is already gone by then, so the screen shows that.
                if (analysisBeans == null || !analysisBeans.getPlatform().contains("#" + mEnvironment.getLaboratoryPerformerPK() + "#")) {
                    Toast.makeText(AppointmentActivity.this, getString(R.string.appointment_error_prescription_analysis_unknown), Toast.LENGTH_LONG).show();
                    initPrescription();
                    mAdapterRenewable.setSampleRecord(mSampleRecord);
                    initAnalysis();
                    initSample();
                    initDmdiv();
                    initTrod();
                    return;
                }
            }

            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Prescription " + renewable.getServerId() + "selected", getClass(), "selectedListenerRenewable");
            // The chosen prescription is attached as an AppointmentPrescriptionBeans, and its
            // analyses follow from the id set.
            final AppointmentPrescriptionBeans newAppointmentPrescription = new AppointmentPrescriptionBeans(appointment, renewable);
            appointment.getPrescriptionList().add(newAppointmentPrescription);
            final List<String> analysisName = new ArrayList<>();
            final List<AnalysisBeans> newAnalysis = new ArrayList<>();
            // Ids already on the appointment, whether added by hand or by another prescription,
            // are not added again.
            for (String id : analysisPKs) {

                // Est-ce que l'analyse est déjà prise ?
                boolean find = false;
                for (AnalysisBeans analysisBeans : appointment.getAnalysisList()) {
                    if (analysisBeans.getAnalysisPK().equals(id)) {
                        find = true;
                    }
                }

                if (!find) {
                    final BiologyAnalysisBeans biologyAnalysisBeans = new BiologyAnalysisDaoImpl(AppointmentActivity.this).findByServerPK(mEnvironment, id);
                    final AnalysisBeans analysisBeans = new AnalysisBeans();
                    analysisBeans.setAppointment(appointment);
                    analysisBeans.setAnalysis(biologyAnalysisBeans);
                    analysisBeans.setAnalysisPK(id);
                    newAnalysis.add(analysisBeans);
                    // Analyses that carry a DateO are still added, but their labels are named in a
                    // warning toast. For example, two such analyses appear as their two labels
                    // joined by a comma.
                    if (biologyAnalysisBeans.getDateO() != null) {
                        analysisName.add(analysisBeans.getAnalysis().getLabel());
                    }
                }
            }
            // The new analyses are added in one batch after the loop, so the duplicate check above
            // only sees analyses that were present before this tap. The id set already prevents
            // repeats within the new prescription.
            appointment.getAnalysisList().addAll(newAnalysis);
            if (!analysisName.isEmpty()) {
                final String text = getResources().getString(R.string.appointment_error_prescription_analysis_number, TextUtils.join(",", analysisName));
                Toast.makeText(AppointmentActivity.this, text, Toast.LENGTH_LONG).show();
            }
            // Every section that depends on prescriptions or analyses is rebuilt. initAnalysis may
            // open the comment and result dialogs for the newly added analyses.
            initPrescription();
            mAdapterRenewable.setSampleRecord(mSampleRecord);
            initAnalysis();
            initSample();
            initDmdiv();
            initTrod();
        }
    };

    /**
     * Counts the other prescriptions and opens their editor with request code 26. The row shows
     * with section bit 2 and a phone prescription setting of "0".
     */
    private void initOtherPrescriptions() {
        if (!"0".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) ||
                (mEnvironment.getParams().getSectionInput() & 2) == 0) {
            mLayoutOtherPrescriptions.setVisibility(View.GONE);
        } else {
            final List<PrescriptionBeans> prescriptions = mSampleRecord.getAppointment().getOtherPrescriptions();
            final String text = this.getResources().getQuantityString(R.plurals.appointment_label_prescription_other_number,
                    prescriptions.size(), prescriptions.size());
            mTextOtherPrescriptions.setText(text);

            mLayoutOtherPrescriptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(OtherPrescriptionActivity.newInstance(AppointmentActivity.this, mSampleRecord), 26);
                }
            });
            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, prescriptions.size() + " other prescriptions found",
                    getClass(), "initOtherPrescriptions");
        }
    }

    /**
     * Background task that downloads the enclosure of each renewable prescription that has a
     * server file name but no local link yet, then refreshes the list.
     */
    private class PrescriptionsFileSync extends PadAsyncTask<List<PrescriptionBeans>, Void, List<PrescriptionBeans>> {

        public PrescriptionsFileSync(Context context, Environment environment) {
            super(context, environment);
        }

        /**
         * Runs through PadAsyncTask and returns the same list it was given.
         */
        @Override
        protected List<PrescriptionBeans> doIt(List<PrescriptionBeans>... params) throws DaoException, LoginException, UpdateException, ResetException {
            final List<PrescriptionBeans> all = params[0];
            for (PrescriptionBeans prescription : all) {
                // Only enclosures with a server file name and no local link are fetched. An HTTP
                // status error skips that file, and the loop goes on with the next one.
                if (prescription.getEnclosure().getCurrentFileName() != null && prescription.getEnclosure().getLink() == null) {
                    try {
                        new EnclosureDaoImpl(getContext()).download(getEnvironment(), prescription.getEnclosure());
                    } catch (HttpStatusCodeException e) {
                        // Download failures are ignored
                    }
                }
            }
            return all;
        }

        /**
         * Back on the UI side, the renewable adapter redraws with whatever the downloads changed.
         */
        @Override
        protected void onSuccessExecute(List<PrescriptionBeans> all) {
            super.onSuccessExecute(all);
            mAdapterRenewable.notifyDataSetChanged();
        }
    }

    /**
     * Loads the patient's renewable prescriptions under the same conditions as the main
     * prescription row, then starts downloading their files.
     */
    private void initRenewable() {
        if (!"0".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) ||
                (mEnvironment.getParams().getSectionInput() & 1) == 0) {
            return;
        } else {

            final AppointmentBeans appointment = mSampleRecord.getAppointment();

            // A finished appointment, or a main prescription whose enclosure already has a file
            // name, offers no renewables. Since && binds tighter than ||, the enclosure test
            // applies only when a main prescription exists.
            if (appointment.isOver() || appointment.getMainPrescription() != null && appointment.getMainPrescription().getPrescription().getEnclosure().getCurrentFileName() != null) {
                mRenewables = new ArrayList<>();
            } else {
                try {
                    final String patientPK = appointment.getPatient().getServerPK();
                    // A patient without a server key gets an empty list, and a DAO error is
                    // treated the same way.
                    if (patientPK != null) {
                        mRenewables = new PrescriptionDaoImpl(this).findRenewableByPatient(mEnvironment, patientPK);
                    } else {
                        mRenewables = new ArrayList<>();
                    }
                } catch (DaoException e) {
                    mRenewables = new ArrayList<>();
                }
            }
            mAdapterRenewable.setSampleRecord(mSampleRecord);
            mAdapterRenewable.setPrescriptions(mRenewables);
            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, mRenewables.size() + " prescription found",
                    getClass(), "initRenewable");

            // A new task is started on every call. With an empty list it only refreshes the
            // adapter.
            PrescriptionsFileSync fileSync = new PrescriptionsFileSync(AppointmentActivity.this, mEnvironment);
            fileSync.execute(mRenewables);
        }
    }

    /**
     * Shows the attachment count: the appointment's own attachments plus the latest document of
     * each configured document type for this patient. It requires section bit 4, phone
     * prescription "0" and multi-picture setting "0"; any other multi-picture value hides the row.
     */
    private void initAttachment() {
        if (!"0".equals(mEnvironment.getSampler().getPhonePrescriptionPK()) ||
                (mEnvironment.getParams().getSectionInput() & 4) == 0) {
            mLayoutAttachments.setVisibility(View.GONE);
        } else if ("0".equals(mEnvironment.getSampler().getMultiPictsPk())) {
            // A set, so a fact that is both attached and returned as a latest document is counted
            // once, as far as FactBeans equality says so.
            final Set<FactBeans> attachments = new HashSet<>();
            for (final AppointmentAttachmentBeans appointmentAttachment : mSampleRecord.getAppointment().getAttachmentList()) {
                attachments.add(appointmentAttachment.getFact());
            }
            final List<CatalogBeans> documentTypes = new ThuitCatalogDaoImpl(this).
                    findPatientAttachmentDocumentType(mEnvironment, mEnvironment.getParams().getAppointmentDocumentTypeIdList());
            for (CatalogBeans documentType : documentTypes) {
                FactBeans fact = new FactDaoImpl(this)
                        .findLastDocument(mEnvironment, documentType.getServerPK(), mSampleRecord.getAppointment().getPatient());
                if (fact != null) {
                    attachments.add(fact);
                }
            }
            // Example: two attachments plus one latest document not among them gives a count of
            // three.
            final String text = getResources().getQuantityString(R.plurals.appointment_label_attachment_other_number,
                    attachments.size(), attachments.size());
            mTextAttachments.setText(text);
            mLayoutAttachments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(AttachmentsActivity.newInstance(AppointmentActivity.this, mSampleRecord), 11);
                }
            });
            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, attachments.size() + " attachments found",
                    getClass(), "initAttachments");
        } else {
            mLayoutAttachments.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the analysis count and, from here, every analysis-linked question, the two redirects
     * and the comment chain. It needs section bit 0x10 and a phone analysis setting of "0". It
     * reruns after most child results, so each step below must cope with running many times.
     */
    private void initAnalysis() {
        if (!"0".equals(mEnvironment.getSampler().getPhoneAnalysisPK()) ||
                (mEnvironment.getParams().getSectionInput() & 0x10) == 0) {
            mLinearLayoutAnalysis.setVisibility(View.GONE);
        } else {
            final int nbAnalysis = mSampleRecord.getAppointment().getAnalysisList().size();
            final String text = getResources().getQuantityString(R.plurals.appointment_label_analysis_number,
                    nbAnalysis, nbAnalysis);
            mTextAnalysis.setText(text);

            mLayoutAnalysis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analysis editor returns the record as request code 3.
                    startActivityForResult(AnalysisPagerActivity.newInstance(AppointmentActivity.this, mSampleRecord), 3);
                }
            });

            // The count label takes the mandatory colour while checkAnalysis fails.
            if (checkAnalysis()) {
                mTextAnalysis.setTextColor(getResources().getColor(R.color.neutral));
            } else {
                mTextAnalysis.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
            }
            // Each question shows or hides according to the record's shouldDisplay rules, and a
            // hidden question clears its stored value.
            initPatientTypology();
            initSymptomAppearance();
            initHealthProfessional();
            initContactCovid();
            initCountry();
            initForeignCountry();
            initTempAddress();
            initCampaignNumber();
            initPatientRedirect();
            initPrescriptionRedirect();
            // Runs last, so the fields above are in place before any dialog opens over them. It
            // returns at once for a finished appointment.
            commentAllAnalysis();
        }
    }

    /**
     * Tapping the sample list opens the tube scanner that matches the sampler's sample mode. The
     * standard mode returns as code 18 and the second scanner mode as code 17; any other mode does
     * nothing.
     */
    private SelectedListener selectedListenerScan = new SelectedListener() {
        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
            return false;
        }

        @Override
        public void onSelectedItem(Context context, Environment environment, View v, int position) {
            if (mSampleRecord.getAppointment().isOver()) {
                return;
            }
            if (mEnvironment.getSampler().getPhoneSamplePK().equals(CatalogDao.PHONE_SAMPLE_TUBE_STANDARD)) {
                Intent intent = TubeScanStandardActivity.newInstance(context, mSampleRecord);
                startActivityForResult(intent, 18);
            } else if (mEnvironment.getSampler().getPhoneSamplePK().equals(CatalogDao.PHONE_SAMPLE_TUBE_GREINER)) {
                Intent intent = TubeScanGreinerActivity.newInstance(context, mSampleRecord);
                startActivityForResult(intent, 17);
            }
        }
    };

    /**
     * Tapping a trod row reopens its result dialog. OK saves the new value into that same result
     * object and rebuilds the list.
     */
    private SelectedListener selectedListenerTrod = new SelectedListener() {
        @Override
        public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
            return false;
        }

        @Override
        public void onSelectedItem(Context context, Environment environment, View v, final int position) {

            if (mSampleRecord.getAppointment().isOver()) {
                return;
            }

            // The result's analysis id is looked up again so the dialog receives the full
            // analysis.
            final DmdivResultBeans trod = mTrod.get(position);
            final BiologyAnalysisBeans analysisBeans = new BiologyAnalysisDaoImpl(AppointmentActivity.this).findByServerPK(mEnvironment, trod.getAnalysisId().toString());
            mResultAnalysisDialog = new AnalysisDmdivResultDialog(AppointmentActivity.this, null, AppointmentActivity.this, mEnvironment, analysisBeans, trod);
            mResultAnalysisDialog.setTitle(R.string.analysis_dialog_title_result);
            mResultAnalysisDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                saveDmdiv(trod, analysisBeans);
                initTrod();
            });
            mResultAnalysisDialog.setListener(mAnalysisDmdivResultDialogListener);
            mResultAnalysisDialog.show();
        }
    };

    /**
     * Opens the dialog's picture full screen; a null file does nothing.
     */
    private AnalysisDmdivResultDialogListener mAnalysisDmdivResultDialogListener = file -> {
        if (file != null) {
            startActivity(ImageFullScreenActivity.newInstance(AppointmentActivity.this, file.getAbsolutePath()));
        }
    };

    /**
     * Builds the tube list for the sampler's sample mode, which needs a sample mode and section
     * bit 8. Standard tubes come from form -336 and the second scanner mode from -337. The
     * quantity mode passes a null list, and an unknown mode hides the section.
     */
    private void initSample() {

        if (mEnvironment.getSampler().getPhoneSamplePK() == null ||
                (mEnvironment.getParams().getSectionInput() & 8) == 0) {
            mLinearLayoutSample.setVisibility(View.GONE);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(this);
            mRecyclerViewSample.setLayoutManager(llm);
            ViewCompat.setNestedScrollingEnabled(mRecyclerViewSample, false);

            TubeDaoImpl tubeDao = new TubeDaoImpl(this);
            List<TubeBeans> tubes = new ArrayList<>();

            if (mEnvironment.getSampler().getPhoneSamplePK().equals(CatalogDao.PHONE_SAMPLE_TUBE_STANDARD)) {
                tubes = tubeDao.findSamples(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), -336l);
            } else if (mEnvironment.getSampler().getPhoneSamplePK().equals(CatalogDao.PHONE_SAMPLE_TUBE_GREINER)) {
                tubes = tubeDao.findSamples(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), -337l);
            } else if (mEnvironment.getSampler().getPhoneSamplePK().equals(CatalogDao.PHONE_SAMPLE_TUBE_QUANTITY)) {
                tubes = null;
            } else {
                // An unknown mode still gets an adapter below, with an empty list, but the section
                // stays hidden.
                mLinearLayoutSample.setVisibility(View.GONE);
            }
            // A new adapter is made on every call, so onActivityResult can rebuild the list after
            // a scan. The listener attached to it starts the scanner.
            mAdapterSample = new TubeAdapter(this, mEnvironment, tubes, mSampleRecord);
            mAdapterSample.setSelectedListener(selectedListenerScan);
            mRecyclerViewSample.setAdapter(mAdapterSample);
        }
    }

    /**
     * The device block hides when both device rows end up hidden.
     */
    private void initDmdiv() {
        initDmdivLabPad();
        initDmdivCoagucheck();
        if ((mDmdivCoagucheckView.getVisibility() == View.GONE) && (mDmdivLabPadView.getVisibility() == View.GONE)) {
            mLinearLayoutDmdiv.setVisibility(View.GONE);
        }
    }

    /**
     * Shows this device row when its catalog entry exists without a DateO and the phone analysis
     * setting is "0". Each stored result of this device is listed on its own line as "label =
     * value".
     */
    private void initDmdivLabPad() {
        final CatalogBeans catalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, CatalogDao.DMDIV_LABPAD.toString());

        if (catalog != null && catalog.getDateO() == null && "0".equals(mEnvironment.getSampler().getPhoneAnalysisPK())) {
            mDmdivLabPadView.setVisibility(View.VISIBLE);
            mDmdivLabPadTitle.setText(catalog.getLabel());

            StringBuilder sb = new StringBuilder();
            // Same form rule as controlAnalysis: -337 for the second scanner mode and -336
            // otherwise. The form narrows the analysis lookup by code.
            final Long formId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? -337L : -336L;

            for (DmdivResultBeans resultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
                if (resultBeans.getDmdivId().equals(CatalogDao.DMDIV_LABPAD)) {
                    // A newline goes before every line except the first, so a single result gives
                    // one line with no trailing newline.
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    String value;
                    // Result type 10 stores a catalog key, which is shown by its catalog label;
                    // saveDmdiv uses type 10 for the Covid result choice. Other types are shown as
                    // stored, for example type 1 for a number.
                    if (Integer.valueOf(10).equals(resultBeans.getResultType1())) {
                        CatalogBeans catalogBeans = new CatalogDaoImpl(this).findByPK(mEnvironment, resultBeans.getResultValue1());
                        value = catalogBeans != null ? catalogBeans.getLabel() : resultBeans.getResultValue1();
                    } else {
                        value = resultBeans.getResultValue1();
                    }
                    // When no analysis with this code, performer and form exists, the analysis
                    // code is shown instead of a label.
                    BiologyAnalysisBeans analyse = new BiologyAnalysisDaoImpl(this).findByLoinc(
                            mEnvironment, resultBeans.getDmdivAnalysisCode(), mEnvironment.getLaboratoryPerformerPK(), formId);
                    sb.append(analyse != null ? analyse.getLabel() : resultBeans.getDmdivAnalysisCode());
                    sb.append(" = ");
                    sb.append(value);
                }
            }

            if (sb.length() > 0) {
                mDmdivLabPadResult.setText(sb.toString());
                mDmdivLabPadResult.setVisibility(View.VISIBLE);
            } else {
                mDmdivLabPadResult.setText(null);
                mDmdivLabPadResult.setVisibility(View.GONE);
            }
        } else {
            mDmdivLabPadView.setVisibility(View.GONE);
        }

        // On open records the click handler is set even when the row is hidden. Its result returns
        // as code 15.
        if (!mSampleRecord.getAppointment().isOver()) {
            mDmdivLabPadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(LabpadActivity.newInstance(AppointmentActivity.this, mSampleRecord), 15);
                }
            });
        }

        // The title colour follows checkDmdiv, the same rule as for the INR row.
        if (checkDmdiv()) {
            mDmdivLabPadTitle.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mDmdivLabPadTitle.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    /**
     * Shows the INR row when its catalog entry exists without a DateO. The row carries the first
     * stored INR result and, on open records, a delete button.
     */
    private void initDmdivCoagucheck() {
        final CatalogBeans catalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, CatalogDao.DMDIV_COAGUCHECK.toString());
        if (catalog != null && catalog.getDateO() == null) {
            mDmdivCoagucheckView.setVisibility(View.VISIBLE);
            mDmdivCoagucheckTitle.setText(catalog.getLabel());
        } else {
            mDmdivCoagucheckView.setVisibility(View.GONE);
        }

        // Reset first, so a removed result does not linger when the list no longer holds one.
        mDmdivCoagucheckValueTextField.setText(null);
        deleteCoagucheck.setVisibility(View.INVISIBLE);
        for (DmdivResultBeans resultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
            if (resultBeans.getDmdivId().equals(CatalogDao.DMDIV_COAGUCHECK)) {
                // Only the first INR result is shown and kept in dmdivCoagucheck; the break ends
                // the search.
                dmdivCoagucheck = resultBeans;
                mDmdivCoagucheckValueTextField.setText("INR " + resultBeans.getResultValue1());
                if (mSampleRecord.getAppointment().isOver()) {
                    deleteCoagucheck.setVisibility(View.INVISIBLE);
                } else {
                    deleteCoagucheck.setVisibility(View.VISIBLE);
                    deleteCoagucheck.setImageDrawable(getResources().getDrawable(R.drawable.btn_close));
                }
                break;
            }
        }

        if (!mSampleRecord.getAppointment().isOver()) {

            mDmdivCoagucheckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(CoagucheckActivity.newInstance(AppointmentActivity.this, mSampleRecord, CatalogDao.DMDIV_COAGUCHECK), 16);
                }
            });

            // Deleting removes the kept result object from the list and clears the text. The title
            // colour is not recomputed until the next init.
            deleteCoagucheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCoagucheck.setVisibility(View.INVISIBLE);
                    mSampleRecord.getAppointment().getDmdivResultList().remove(dmdivCoagucheck);
                    mDmdivCoagucheckValueTextField.setText("");

                }
            });
        }
        if (checkDmdiv()) {
            mDmdivCoagucheckTitle.setTextColor(getResources().getColor(R.color.neutral));
        } else {
            mDmdivCoagucheckTitle.setTextColor(getResources().getColor(R.color.constant_mandatory_gradient));
        }
    }

    /**
     * Rebuilds the trod list from the record's trods that have a result. The section is shown or
     * hidden on every call.
     */
    private void initTrod() {
        LinearLayoutManager llm = new LinearLayoutManager(AppointmentActivity.this);
        mRecyclerViewTrod.setLayoutManager(llm);
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewTrod, false);

        mTrod = mSampleRecord.getTrodsWithResult();
        if (mTrod.isEmpty()) {
            mLinearLayoutTrod.setVisibility(View.GONE);
        } else {
            mLinearLayoutTrod.setVisibility(View.VISIBLE);
        }

        mAdapterTrod = new TrodAdapter(AppointmentActivity.this, mEnvironment, mTrod);
        mAdapterTrod.setActiveTrod(mSampleRecord.getTrodAnalysis());
        mAdapterTrod.setSelectedListener(selectedListenerTrod);
        mRecyclerViewTrod.setAdapter(mAdapterTrod);
    }

    /**
     * Binds the result transmission spinner. The pharmacy row depends on it: only the pharmacy
     * mode shows the row, and leaving that mode clears the chosen pharmacy.
     */
    private void initPatientResult() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Tapping anywhere on the row opens the spinner, unless the spinner is disabled for a
        // finished record.
        mLayoutPatientResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSpinnerPatientResult.getSpinner().isEnabled()) {
                    mSpinnerPatientResult.getSpinner().performClick();
                }
            }
        });
        mSpinnerPatientResult.getSpinner().setAdapter(mTransmissionAdapter);

        // The stored mode key is mapped to an adapter position, and the item at that position
        // decides whether the pharmacy row starts hidden.
        int position = mTransmissionAdapter.getPosition(appointment.getTransmissionModeResultPK());

        CatalogBeans selectedItem = mTransmissionAdapter.getItem(position);
        // At start the pharmacy row is hidden for every mode other than pharmacy.
        if (!selectedItem.getServerId().equals(CatalogDao.TRANSMISSION_PHARMACY)) {
            mLayoutPharmacy.setVisibility(View.GONE);
        }
        mSpinnerPatientResult.getSpinner().setSelection(position);

        if (appointment.isOver()) {
            mSpinnerPatientResult.getSpinner().setEnabled(false);
            mSpinnerPatientResult.getSpinner().setBackground(null);
        } else {
            mSpinnerPatientResult.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                @Override
                public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                    final AppointmentBeans appointment = mSampleRecord.getAppointment();
                    CatalogBeans selectedItem = mTransmissionAdapter.getItem(position);
                    if (selectedItem.getServerId().equals(CatalogDao.TRANSMISSION_PHARMACY)) {
                        mLayoutPharmacy.setVisibility(View.VISIBLE);
                    } else {
                        mLayoutPharmacy.setVisibility(View.GONE);
                        // A non-pharmacy mode drops the pharmacy id, so no leftover pharmacy stays
                        // on the appointment.
                        appointment.setTransmissionResultEstablishmentId(null);
                    }
                    // The mode is stored by server key, which is the form getPosition reads above.
                    appointment.setTransmissionModeResultPK(selectedItem.getServerPK());
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                            "Patient result changed " + appointment.getTransmissionModeResultPK(),
                            getClass(), "initPatientResult");

                }

                @Override
                public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Loads the pharmacies linked to the sampler into the pharmacy spinner, sorted by name, and
     * restores the stored choice.
     */
    private void initPharmacy() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        try {
            final List<EnterpriseBeans> pharmacies = new ThuitEnterpriseDaoImpl(this)
                    .findByEntityType(mEnvironment, -321L, -70026L,
                            mEnvironment.getSampler().getServerPK(), UserKeyBeans.SAMPLER_KEY_PHARMACY);
            // A TreeSet ordered by name ignoring case, so two pharmacies whose names differ only
            // in case keep just the first one added.
            final Collection<EnterpriseBeans> list = new TreeSet<>(new Comparator<EnterpriseBeans>() {
                @Override
                public int compare(EnterpriseBeans o1, EnterpriseBeans o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
            list.addAll(pharmacies);
            mPharmacyAdapter.setPharmacies(list);
        } catch (DaoException e) {
            // A DAO error is only reported, and the adapter is left as it was.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        mLayoutPharmacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSpinnerPharmacy.getSpinner().isEnabled()) {
                    mSpinnerPharmacy.getSpinner().performClick();
                }
            }
        });

        mSpinnerPharmacy.getSpinner().setAdapter(mPharmacyAdapter);
        // An empty list disables the spinner, so the row tap does nothing.
        mSpinnerPharmacy.getSpinner().setEnabled(!mPharmacyAdapter.getPharmacies().isEmpty());

        if (appointment.getTransmissionResultEstablishmentId() != null) {
            mSpinnerPharmacy.getSpinner().setSelection(mPharmacyAdapter.getPosition(Long.toString(appointment.getTransmissionResultEstablishmentId())));
        }

        if (appointment.isOver()) {
            mSpinnerPharmacy.getSpinner().setEnabled(false);
            mSpinnerPharmacy.getSpinner().setBackground(null);
        } else {
            mSpinnerPharmacy.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                @Override
                public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                    final AppointmentBeans appointment = mSampleRecord.getAppointment();
                    // Position 0 stands for no pharmacy and clears the id. Any other position
                    // stores the pharmacy's server key, parsed as a long.
                    if (position == 0) {
                        appointment.setTransmissionResultEstablishmentId(null);
                    } else {
                        EnterpriseBeans selectedItem = mPharmacyAdapter.getItem(position);
                        appointment.setTransmissionResultEstablishmentId(Long.parseLong(selectedItem.getServerPK()));
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Pharmacy changed " + appointment.getTransmissionResultEstablishmentId(), getClass(), "initPharmacy");
                    }
                }

                @Override
                public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                }
            });
        }

    }

    /**
     * Offers the care laboratories only when mLaboratoryCareMultiplePK is "0"; any other value, or
     * null, hides the row.
     */
    private void initLaboratoryCare() {
        if ("0".equals(mLaboratoryCareMultiplePK)) {
            final AppointmentBeans appointment = mSampleRecord.getAppointment();
            try {
                final List<EnterpriseBeans> laboratories = new ThuitEnterpriseDaoImpl(this)
                        .findByEntityType(mEnvironment, -112L,
                                mEnvironment.getSampler().getServerPK(), UserKeyBeans.SAMPLER_KEY_LABORATORYCARE);
                // Sorted by name ignoring case, so names that are equal in that way collapse into
                // one entry.
                final Collection<EnterpriseBeans> list = new TreeSet<>((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));

                // Vérifie est-ce que la prise en charge par défaut est dans la liste sinon on l'ajoute
                Boolean exist = false;
                // The environment's default care establishment is added when no loaded laboratory
                // has its server key, so it is on the list even when it is not linked to the
                // sampler.
                for (EnterpriseBeans enterpriseBeans : laboratories) {
                    if (mEnvironment.getEstablishmentCareDefault().getServerPK().equals(enterpriseBeans.getServerPK())) {
                        exist = true;
                    }
                }
                list.addAll(laboratories);
                if (!exist) {
                    list.add(mEnvironment.getEstablishmentCareDefault());
                }

                mLaboratoryCareAdapter.setLaboratories(list);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            mLayoutLaboratoryCare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpinnerLaboratoryCare.getSpinner().isEnabled()) {
                        mSpinnerLaboratoryCare.getSpinner().performClick();
                    }
                }
            });

            mSpinnerLaboratoryCare.getSpinner().setAdapter(mLaboratoryCareAdapter);
            mSpinnerLaboratoryCare.getSpinner().setEnabled(!mLaboratoryCareAdapter.getLaboratories().isEmpty());
            // The stored laboratory is restored by key. Unlike pharmacy and deposit, the listener
            // below stores every chosen position and has no position meaning none.
            mSpinnerLaboratoryCare.getSpinner().setSelection(mLaboratoryCareAdapter.getPosition(appointment.getLaboratoryCarePK()));
            if (appointment.isOver()) {
                mSpinnerLaboratoryCare.getSpinner().setEnabled(false);
                mSpinnerLaboratoryCare.getSpinner().setBackground(null);
            } else {
                mSpinnerLaboratoryCare.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        EnterpriseBeans selectedItem =
                                mLaboratoryCareAdapter.getItem(position);
                        appointment.setLaboratoryCarePK(selectedItem.getServerPK());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Laboratory care changed " + appointment.getLaboratoryCarePK(), getClass(), "initLaboratoryCare");
                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            mLayoutLaboratoryCare.setVisibility(View.GONE);
        }
    }

    /**
     * The deposit choice is offered when the sampler's collector setting is "0" and the courier
     * mode is off. It merges the user's collector establishments with the deposits linked to the
     * sampler.
     */
    private void initDeposit() {
        boolean depositEnabled = "0".equals(mEnvironment.getSampler().getCollectorPK()) && !mEnvironment.getParams().isCoursierActive();
        if (depositEnabled) {
            final AppointmentBeans appointment = mSampleRecord.getAppointment();
            try {
                final List<EstablishmentSampleBeans> establishments =
                        new EstablishmentSampleDaoImpl(this).findCollector(mEnvironment, mEnvironment.getUser().getServerPK());
                final List<EnterpriseBeans> deposits = new ThuitEnterpriseDaoImpl(this)
                        .findByEntityType(mEnvironment, -321L, mEnvironment.getSampler().getServerPK(), UserKeyBeans.SAMPLER_KEY_DEPOSIT);
                // Both kinds go into one set sorted by name, so a deposit whose name equals a
                // collector's, ignoring case, is dropped.
                final Collection<EnterpriseBeans> list = new TreeSet<>((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
                list.addAll(establishments);
                list.addAll(deposits);
                mCollectorAdapter.setCollectors(list);
            } catch (DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            mLayoutDeposit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpinnerDeposit.getSpinner().isEnabled()) {
                        mSpinnerDeposit.getSpinner().performClick();
                    }
                }
            });
            mSpinnerDeposit.getSpinner().setAdapter(mCollectorAdapter);
            mSpinnerDeposit.getSpinner().setEnabled(!mCollectorAdapter.getCollectors().isEmpty());
            mSpinnerDeposit.getSpinner().setSelection(mCollectorAdapter.getPosition(appointment.getCollectorPK()));
            if (appointment.isOver()) {
                mSpinnerDeposit.getSpinner().setEnabled(false);
                mSpinnerDeposit.getSpinner().setBackground(null);
            } else {
                mSpinnerDeposit.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        // Position 0 clears the collector, as in initPharmacy.
                        if (position == 0) {
                            appointment.setCollectorPK(null);
                        } else {
                            EnterpriseBeans selectedItem = mCollectorAdapter.getItem(position);
                            appointment.setCollectorPK(selectedItem.getServerPK());
                            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                    "Deposit changed " + appointment.getCollectorPK(), getClass(), "initDeposit");
                        }
                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            mLayoutDeposit.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the urgency button and comment. An emergency transmission key of "0" means urgent,
     * shown in red with the comment box; any other value is normal, shown in green. urgentPressed
     * toggles between the two states.
     */
    private void initUrgent() {
        final Button urgent = findViewById(R.id.appointment_urgent_button);
        final TextInputLayout urgentLayout = findViewById(R.id.appointment_urgent_comment_layout);
        final EditText urgentComment = findViewById(R.id.appointment_urgent_comment);
        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        // Every keystroke copies the comment into the appointment. The watcher stays attached in
        // both states.
        urgentComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSampleRecord.getAppointment().setEmergencyTransmission(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if ("0".equals(appointment.getEmergencyTransmissionPK())) {
            urgentLayout.setVisibility(View.VISIBLE);
            urgentComment.setText(appointment.getEmergencyTransmission());
            urgent.setText(R.string.appointment_button_priority_urgent);
            urgent.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
        } else {
            urgentLayout.setVisibility(View.GONE);
            urgent.setText(R.string.appointment_button_priority_normal);
            urgent.setBackgroundColor(getResources().getColor(R.color.holo_green_light));
        }

        if (appointment.isOver()) {
            urgent.setEnabled(false);
            urgentComment.setEnabled(false);
        }
    }

    /**
     * Refuses the record when the patient has a DateO or a death date before now; a date in the
     * future passes. It runs once, in onCreate.
     */
    private void controlPatient() throws SampleRecordException {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final Date now = new Date();
        if (appointment.getPatient().getDateO() != null && now.after(appointment.getPatient().getDateO())) {
            throw new SampleRecordException(getString(R.string.appointment_error_patient_obso));
        } else if (appointment.getPatient().getDeathday() != null && now.after(appointment.getPatient().getDeathday())) {
            throw new SampleRecordException(getString(R.string.appointment_error_patient_dead));
        }
    }

    /**
     * Passes when the user has no laboratory key of type -112, or when one of those keys points to
     * a laboratory that exists locally and is not past its DateO.
     */
    private void controlLaboratory() throws SampleRecordException {
        boolean validLaboratory = false;
        final UserBeans user = mEnvironment.getUser();

        final List<UserKeyBeans> keys = new LinkedList<>();
        for (UserKeyBeans key : user.getKeys()) {
            if (key.getTypeId().equals(-112L)) {
                keys.add(key);
            }
        }

        // No laboratory key means there is nothing to check, so the record passes.
        validLaboratory = keys.isEmpty();

        final Date now = new Date();
        // Otherwise every laboratory key is tried. The first one whose enterprise exists and has
        // no DateO, or a DateO after now, validates. Missing enterprises are skipped and DAO
        // errors are only reported.
        for (UserKeyBeans key : keys) {
            try {
                final EnterpriseBeans laboratory = new EnterpriseDaoImpl(this).findByServerPK(mEnvironment, String.valueOf(key.getDataId()), EnterpriseBeans.class);
                if (laboratory == null) {
                    continue;
                }
                if (laboratory.getDateO() == null || laboratory.getDateO().after(now)) {
                    validLaboratory = true;
                    break;
                }
            } catch (final DaoException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }

        // Example: a single key whose laboratory has a DateO of yesterday leaves validLaboratory
        // false, and the method throws.
        if (!validLaboratory) {
            throw new SampleRecordException(getString(R.string.appointment_error_laboratory_missing));
        }
    }

    /**
     * Refuses the record when any analysis is not run by the current laboratory performer, or has
     * no usable tube for the sampler's tube form. Before throwing it records the details as
     * Crashlytics custom keys.
     */
    private void controlAnalysis() throws SampleRecordException {
        boolean validAnalysis = true;
        // -337 for the second scanner mode and -336 for any other sample mode, the same choice as
        // in initDmdivLabPad.
        final Long formId = CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK()) ? -337L : -336L;

        for (AnalysisBeans analysisBeans : mSampleRecord.getAppointment().getAnalysisList()) {
            BiologyAnalysisBeans analysis = analysisBeans.getAnalysis();
            // Analyses read from storage may carry only their key, in which case the full analysis
            // is loaded.
            if (analysis == null) {
                analysis = new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, analysisBeans.getAnalysisPK());
            }
            // The platform field lists performer keys between '#' signs, so "#5#12#" accepts
            // performer 12 but not 2.
            if (analysis == null || !analysis.getPlatform().contains("#" + mEnvironment.getLaboratoryPerformerPK() + "#")) {
                FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                instance.setCustomKey("missing_analysis_id", analysis != null ? analysis.getServerPK() : "null");
                instance.setCustomKey("missing_analysis", analysis != null ? analysis.toString() : "null");
                instance.setCustomKey("laboratoryPerformerId", mEnvironment.getLaboratoryPerformerPK());
                validAnalysis = false;
                break;
            } else {
                // A tube counts when its form matches and it has no DateO; one such tube is
                // enough.
                boolean chosenTube = false;
                for (BiologicalAnalysisTubeBeans biologicalAnalysisTube : analysis.getTubeList()) {
                    TubeBeans tube = biologicalAnalysisTube.getTube();
                    if (tube.getFormId().equals(formId) && tube.getDateO() == null) {
                        chosenTube = true;
                        break;
                    }
                }
                if (!chosenTube) {
                    FirebaseCrashlytics instance = FirebaseCrashlytics.getInstance();
                    instance.setCustomKey("missing_analysis_id", analysis.getServerPK());
                    instance.setCustomKey("missing_analysis", analysis.toString());
                    instance.setCustomKey("laboratoryPerformerId", mEnvironment.getLaboratoryPerformerPK());
                    instance.setCustomKey("tubes", analysis.getTubeList().toString());
                    validAnalysis = false;
                    break;
                }
            }
        }
        if (!validAnalysis) {
            throw new SampleRecordException(getString(R.string.appointment_error_analysis_missing));
        }
    }

    /**
     * Saves the current record, with all its edits, under the key that onCreate reads after
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Forwards permission results to Nammu, which calls back the PermissionCallback given to
     * PermissionRequest.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds the intent that carries the record as a serializable extra under EXTRA_RECORD.
     */
    public static Intent newInstance(Context context, final SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, AppointmentActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putSerializable(AppointmentActivity.EXTRA_RECORD, sampleRecord);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The emergency call item is hidden when the environment has no emergency phone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_appointment, menu);
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }
        return true;
    }

    /**
     * Handles the clinic step, the emergency call and the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_clinic) {
            // When Environment.DEBUG is set, or the record is finished, the clinic opens without
            // any checks.
            if (!Environment.DEBUG && !mSampleRecord.getAppointment().isOver()) {
                // Runs the same checks that colour the sections. The first failure shows one
                // general message and blocks the clinic step.
                if (!checkPatient() || !checkFasting() || !checkPrescription() || !checkAnalysis() || !checkDmdiv()) {
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Erreur lors de la validation", getClass(), "onOptionsItemSelected");
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.appointment_error_missing_value)
                            .setPositiveButton(android.R.string.yes, null)
                            .create().show();
                    return false;
                }
            }
            // The clinic screen returns the record as request code 6.
            startActivityForResult(ClinicActivity.newInstance(this, mSampleRecord), 6);
        }
        if (id == R.id.action_apps_call) {
            final Bundle logsBundle = new Bundle();
            FirebaseAnalytics.getInstance(this).logEvent("emergency_phone_call", logsBundle);
            // The analytics event is logged before the permission check, so it is counted even
            // when the call is refused. On refusal only a message is shown.
            PermissionRequest.checkCallPermission(this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    // The tel: URI takes the emergency phone exactly as it is stored.
                    intent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(intent);
                }

                @Override
                public void permissionRefused() {
                    new AlertDialog.Builder(AppointmentActivity.this)
                            .setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });
            return true;
        }
        // The home button shows a delete icon while the appointment is open. Pressing it goes
        // through back: its confirmation, and the queue restart.
        if (id == android.R.id.home) {
            if (mSampleRecord.getAppointment().isOver()) {
                onBackPressed();
            } else {
                onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True when every patient field that form "-2" requires is filled and the birthday, social
     * security number and e-mail are well formed. When the telephone question is displayed, at
     * least one phone number is also needed.
     */
    private boolean checkPatient() {
        final FormDaoImpl formDao = new FormDaoImpl(this);
        final FormBeans familyForm = formDao.findByServerPK(mEnvironment, "-2");

        final PatientBeans patientBeans = mSampleRecord.getAppointment().getPatient();
        // mandatoryControl returns true for optional fields, so only required fields can fail
        // these steps.
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_SEX), patientBeans.getSex())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_NAME), patientBeans.getName())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_FIRSTNAME), patientBeans.getFirstName())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_BIRTHNAME), patientBeans.getBirthName())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_BIRTHPLACE), patientBeans.getBirthPlace())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_BIRTH_FIRST_NAME_ALL), patientBeans.getBirthFirstNameAll())) {
            return false;
        }
        // The accepted birthdays run from 01/01/1901 UTC to now.
        final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final Date latestBirthday = new Date();
        final Date earliestBirthday;
        try {
            earliestBirthday = format.parse("01/01/1901");
        } catch (final ParseException e) {
            // Not possible
            return false;
        }
        // A non-empty birthday string must have exactly 8 characters: "01021990" passes and
        // "1021990" fails.
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_BIRTHDATE), patientBeans.getBirthday()) ||
                patientBeans.getBirthday() != null && (
                        patientBeans.getBirthday().before(earliestBirthday) || patientBeans.getBirthday().after(latestBirthday)
                )
                ||
                patientBeans.getBirthdayString() != null && patientBeans.getBirthdayString().length() > 0 && patientBeans.getBirthdayString().length() != 8) {
            return false;
        }
        // A non-null number is checked by controlSocialSecurity even when the field is optional.
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_SOCIAL_SECURITY), patientBeans.getSocialSecurity()) ||
                patientBeans.getSocialSecurity() != null && !controlSocialSecurity(patientBeans.getSocialSecurity())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_1), patientBeans.getAdr1())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_ADDRESS_2), patientBeans.getAdr2())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_POST_CODE), patientBeans.getPostCodeNumber())) {
            return false;
        }
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_MOBILE), patientBeans.getPortablePhone())) {
            return false;
        }
        // A non-null address must match both the local pattern and the platform's e-mail pattern.
        // For example, "a@b" fails the local one, which needs a dot and a final part of at least
        // two letters.
        if (!mandatoryControl(familyForm.getField(ThuitFormFieldDao.PATIENT_EMAIL), patientBeans.getMail()) ||
                patientBeans.getMail() != null &&
                        (!Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
                                .matcher(patientBeans.getMail()).matches() ||
                        !Patterns.EMAIL_ADDRESS.matcher(patientBeans.getMail()).matches())) {
            return false;
        }

        // When the telephone question is displayed, either the fixed or the mobile phone must be
        // set. initPatientRedirect shows a link to the patient screen in the same case.
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_TELEPHONE, mEnvironment)) {
            if (patientBeans.getPhone() == null && patientBeans.getPortablePhone() == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Validates a number that is 15 characters long once whitespace is removed: 13 characters,
     * where the department pair may be "2A" or "2B", followed by a two-digit key. Null or a wrong
     * shape gives false.
     */
    private boolean controlSocialSecurity(final String socialSecurity) {
        if (socialSecurity != null) {
            final String fullSocialSecurity = socialSecurity.replaceAll("\\s+", "");
            if (Pattern.compile("[0-9][0-9]{2}[0-9]{2}(2[AB]|[0-9]{2})[0-9]{3}[0-9]{3}[0-9]{2}").matcher(fullSocialSecurity).matches()) {
                // 2A and 2B become 19 and 18, so the first 13 characters parse as a number.
                final String toCompute = fullSocialSecurity.replace("2A", "19").replace("2B", "18");
                final long toComputeKey = Long.parseLong(toCompute.substring(0, 13));
                // The key must equal 97 minus the remainder modulo 97. Example: "1 00 00 00 000
                // 000 47" becomes 100000000000047; 1000000000000 mod 97 is 50 and 97 - 50 = 47, so
                // it passes. A remainder of 0 would need the key 97.
                return Long.parseLong(toCompute.substring(13)) == 97L - (toComputeKey % 97L);
            }
        }
        return false;
    }

    /**
     * Cette méthode retourne true si un champ n'a pas besoin d'être rempli, sinon retourne <code>value != null</code>
     *
     * @param formFieldBeans A form field
     * @param value          The value to control
     * @return False if the value is mandatory and empty
     */
    private boolean mandatoryControl(final FormFieldBeans formFieldBeans, Object value) {
        // An empty string counts as missing, so "" fails a required field just like null does.
        if (value instanceof String && ((String) value).isEmpty()) {
            value = null;
        }
        return !CatalogDao.FORMFIELD_REQUIRED.equals(formFieldBeans.getInputObligatory()) || value != null;

    }

    /**
     * With one fasting entry or none, nothing is asked and the check passes; otherwise a choice
     * must be stored.
     */
    private boolean checkFasting() {
        final List<CatalogBeans> catalog = new CatalogDaoImpl(this).findByType(mEnvironment, CatalogDao.TYPE_FASTING);
        return catalog.size() <= 1 || mSampleRecord.getAppointment().getFoodConsumptionId() != null;
    }

    /**
     * Here the appointment control bits work as follows: 1 requires a main prescription, while 2
     * lets analyses and 4 lets device results satisfy the rule instead. A stored device result
     * with either of two listed analysis codes forces bit 1 and removes those alternatives. The
     * prescription date rule must hold as well.
     */
    private boolean checkPrescription() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        final AppointmentPrescriptionBeans appointmentPrescription = appointment.getMainPrescription();

        int control = mEnvironment.getParams().getAppointmentControl();
        boolean labpad = false;

        for (final DmdivResultBeans dmdivResultBeans : mSampleRecord.getAppointment().getDmdivResultList()) {
            if (dmdivResultBeans.getDmdivId().equals(CatalogDao.DMDIV_LABPAD)
                    && ("46418-0".equals(dmdivResultBeans.getDmdivAnalysisCode()) || "34714-6".equals(dmdivResultBeans.getDmdivAnalysisCode()))) {
                labpad = true;
                break;
            }
        }

        // When the prescription date question is displayed, a main prescription with a begin date
        // is needed. This is the same case that shows the prescription redirect.
        boolean prescriptionOk = !(mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PRESCRIPTION_DATE, mEnvironment)
            && (appointmentPrescription == null || appointmentPrescription.getPrescription().getBeginDate() == null));

        if (labpad) {
            control |= 1;
        }

        // S'il y a des champs de règle activée mais vide alors invalide.
        boolean result = !((control & 1) != 0 && appointmentPrescription == null);
        // Example without such a device result: control 3 with no main prescription and two
        // analyses is accepted through bit 2, while control 1 with no prescription is refused.
        // With such a result the alternatives are skipped and a main prescription is needed.
        if (!labpad) {
            result = result || (control & 2) != 0 && !appointment.getAnalysisList().isEmpty() ||
                    (control & 4) != 0 && !appointment.getDmdivResultList().isEmpty();
        }

        return prescriptionOk && result;
    }

    /**
     * Fails when any analysis has a DateO. Otherwise it fails only when bit 2 is set and the
     * analysis list is empty, unless bit 1 with a main prescription or bit 4 with a device result
     * makes up for it. Example: control 2 with no analyses and no prescription gives false.
     */
    private boolean checkAnalysis() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        int control = mEnvironment.getParams().getAppointmentControl();

        // Est-ce qu'aucune analyse n'est obsolète ?
        boolean analysisSet = true;
        for (AnalysisBeans analysisBeans : mSampleRecord.getAppointment().getAnalysisList()) {
            if (analysisBeans.getDateO() != null) {
                analysisSet = false;
                break;
            }
        }

        boolean result = (control & 1) != 0 && appointment.getMainPrescription() != null ||
                !((control & 2) != 0 && appointment.getAnalysisList().isEmpty()) ||
                (control & 4) != 0 && !appointment.getDmdivResultList().isEmpty();

        return analysisSet && result;
    }

    /**
     * Fails only when bit 4 is set and there are no device results, unless bit 1 with a main
     * prescription or bit 2 with analyses covers it. Example: control 4 with nothing attached
     * gives false.
     */
    private boolean checkDmdiv() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();

        int control = mEnvironment.getParams().getAppointmentControl();

        return ((control & 1) != 0 && appointment.getMainPrescription() != null ||
                (control & 2) != 0 && !appointment.getAnalysisList().isEmpty() ||
                !((control & 4) != 0 && appointment.getDmdivResultList().isEmpty()));
    }

    /**
     * A finished record restarts the waiting queue and leaves at once. An open record asks for
     * confirmation first; on yes it logs the cancellation and closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mSampleRecord.getAppointment().isOver()) {
            SampleRecordWaitingQueue.getInstance().startQueue();
            SampleRecordWaitingQueue.getInstance().updateQueue(this, mEnvironment);
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(AppointmentActivity.this)
                    .setMessage(R.string.appointment_label_check_back)
                    .setPositiveButton(R.string._yes, (dialog, which) -> {
                        Logger.log(LogLevel.INFO, AppointmentActivity.this, mEnvironment,
                                "Annulation d'un dossier pour le patient " + mSampleRecord.getAppointment().getPatient().getExternalPk(),
                                getClass(), "onBackPressed");
                        // A null or positive waiting time restarts the queue, while 0 or a
                        // negative value leaves it stopped.
                        if (mEnvironment.getSampler().getSendPadWaitingTime() == null || mEnvironment.getSampler().getSendPadWaitingTime() > 0) {
                            SampleRecordWaitingQueue.getInstance().startQueue();
                            SampleRecordWaitingQueue.getInstance().updateQueue(AppointmentActivity.this, mEnvironment);
                        }
                        // Calls the superclass directly, because calling onBackPressed here would
                        // open this dialog again.
                        AppointmentActivity.super.onBackPressed();
                    })
                    .setNegativeButton(R.string._no, (dialog, which) -> dialog.dismiss())
                    .create().show();
        }
    }

    /**
     * Each child returns its own copy of the record under its EXTRA_RECORD key. The copy replaces
     * mSampleRecord, and only the sections it can affect are rebuilt. Results that are not
     * RESULT_OK change no section.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the prescription screen. Analyses and devices may change with the
        // prescription, and the renewable list re-reads which prescription is main.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(PrescriptionActivity.EXTRA_RECORD);
            initPrescription();
            initAnalysis();
            initDmdiv();
            mAdapterRenewable.setSampleRecord(mSampleRecord);
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(AnalysisPagerActivity.EXTRA_RECORD);
            initPrescription();
            initAnalysis();
            initDmdiv();
            initTrod();
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(ClinicActivity.EXTRA_RECORD);
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(AttachmentsActivity.EXTRA_RECORD);
            initAttachment();
        } else if (requestCode == 26 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(OtherPrescriptionActivity.EXTRA_RECORD);
            initOtherPrescriptions();
        } else if (requestCode == 15 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(LabpadActivity.EXTRA_RECORD);
            initPrescription();
            initAnalysis();
            initDmdiv();
        } else if (requestCode == 16 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(CoagucheckActivity.EXTRA_RECORD);
            initPrescription();
            initAnalysis();
            initDmdiv();
        } else if (requestCode == 18 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(TubeScanStandardActivity.EXTRA_RECORD);
            initSample();
        } else if (requestCode == 17 && resultCode == RESULT_OK) {
            mSampleRecord = (SampleRecord) data.getSerializableExtra(TubeScanGreinerActivity.EXTRA_RECORD);
            initSample();
        } else if (requestCode == 22 && resultCode == RESULT_OK) {
            // Code 22 is the patient screen. Here only the patient is replaced, not the whole
            // record. The header colour, the patient card and the analysis questions are redrawn
            // because they depend on the sex, the completeness of the data and the phones.
            mSampleRecord.getAppointment().setPatient((PatientBeans) data.getSerializableExtra(PatientActivity.EXTRA_PATIENT));
            setHeaderColor();
            initPatient();
            initAnalysis();

            final String enclosureFilename = data.getStringExtra(PatientActivity.EXTRA_IDENTITY_CARD);
            // The identity card scan becomes a -318 attachment only when the Welnolin setting is
            // YES_PJ.
            if (enclosureFilename != null &&
                    mEnvironment.getParams().getWelnolin() != null && mEnvironment.getParams().getWelnolin() == ThuitParamsBeans.Arianext.YES_PJ) {
                createAttachment(enclosureFilename, -318L);
                initAttachment();
            }
            // The patient screen can set the appointment's Welnolin id to YES; nothing here clears
            // it.
            if (data.getBooleanExtra(PatientActivity.EXTRA_WELNOLIN, false)) {
                mSampleRecord.getAppointment().setWelnolinId(CatalogDao.YES);
            }

            // A changed patient moves the patient mode from PATIENT_NA to PATIENT_EDITED; other
            // modes are left as they are.
            if (data.getBooleanExtra(PatientActivity.EXTRA_PATIENT_CHANGE, false) && CatalogDao.PATIENT_NA.equals(mSampleRecord.getAppointment().getPatientModeId())) {
                mSampleRecord.getAppointment().setPatientModeId(CatalogDao.PATIENT_EDITED);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && mResultAnalysisDialog != null) {
            final String enclosureFileName = data.getStringExtra(CameraActivity.EXTRA_FILENAME);
            final EnclosureBeans enclosure = new EnclosureBeans();
            enclosure.setLink(enclosureFileName);
            enclosure.setOriginalFileName(enclosureFileName);
            enclosure.setUploaded(false);
            enclosure.setSync(false);

            mResultAnalysisDialog.setNewEnclosure(enclosure);
        }

        // Every result, including one that is not OK, points the sample adapter at the current
        // record whenever the adapter exists.
        if (mAdapterSample != null) {
            mAdapterSample.setSampleRecord(mSampleRecord);
        }
    }

    /**
     * Adds a patient document of the given catalog type to the appointment, built from the picture
     * file. It then sets today as the DateO of every other attachment's document and starts the
     * new file's upload.
     */
    private void createAttachment(final String enclosureFile, Long typeId) {
        final FactBeans fact = new FactBeans();
        fact.setDateFait(new Date());
        // A DAO error leaves the document type and label unset, but the attachment is still
        // created.
        try {
            final CatalogBeans catalog = new CatalogDaoImpl(this).findByServerPK(mEnvironment, typeId.toString());
            fact.setDocumentTypePk(catalog.getServerPK());
            fact.setLibel(catalog.getLabel());
        } catch (DaoException e) {

        }
        fact.setAuthorPk(mEnvironment.getUser().getServerPK());
        fact.setEntityPk(mSampleRecord.getAppointment().getPatient().getServerPK());
        fact.setEntityInternalPk(mSampleRecord.getAppointment().getPatient().getId());
        fact.setEntityType(mSampleRecord.getAppointment().getPatient().getEntityType());
        fact.setFatherId(mSampleRecord.getAppointment().getServerPK());
        fact.setFatherInternalId(mSampleRecord.getAppointment().getId());
        fact.setSync(false);
        final EnclosureBeans enclosure = new EnclosureBeans();
        enclosure.setLink(enclosureFile);
        enclosure.setOriginalFileName(enclosureFile);
        enclosure.setUploaded(false);
        fact.setEnclosure(enclosure);

        final AppointmentAttachmentBeans appointmentAttachment = new AppointmentAttachmentBeans();
        appointmentAttachment.setAppointment(mSampleRecord.getAppointment());
        appointmentAttachment.setFact(fact);
        mSampleRecord.getAppointment().getAttachmentList().add(appointmentAttachment);


        // The comparison is by identity, so only the new fact is skipped. Every earlier
        // attachment's fact gets its DateO set to now.
        for (AppointmentAttachmentBeans other : mSampleRecord.getAppointment().getAttachmentList()) {
            if (fact != other.getFact()) {
                other.getFact().setDateO(new Date());
            }
        }
        // Starts uploading the file in the background right away.
        new FileSync(this, mEnvironment).execute(enclosure);
    }


    /**
     * A sample date more than two hours away from now is first reset to now, because the pickers
     * only allow now plus or minus two hours. From 03:00 to 21:59 that window stays within today,
     * so only the time is asked; at other hours the date is asked first, then the time.
     */
    public void datePicker(View view) {
        final Date now = new Date();
        final Date earliest = DateUtils.addHour(now, -2);
        final Date latest = DateUtils.addHour(now, +2);
        if (mSampleRecord.getAppointment().getDateSample().compareTo(earliest) < 0 || mSampleRecord.getAppointment().getDateSample().compareTo(latest) > 0) {
            mSampleRecord.getAppointment().setDateSample(new Date());
        }

        final Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.HOUR_OF_DAY) > 2 && calendar.get(Calendar.HOUR_OF_DAY) < 22) {
            timePicker();
        } else {
            final DatePicker datePicker = DatePicker.newInstance(mSampleRecord.getAppointment().getDateSample(),
                    DateUtils.addHour(now, -2),
                    DateUtils.addHour(now, +2)
            );
            // The picked day keeps the current time of day. The date field is redrawn before the
            // time is asked.
            datePicker.setCallBack((pickerView, year, month, dayOfMonth) -> {
                final AppointmentBeans appointment = mSampleRecord.getAppointment();
                final Calendar dateTime = new GregorianCalendar();
                dateTime.setTime(appointment.getDateSample());
                dateTime.set(year, month, dayOfMonth);
                appointment.setDateSample(dateTime.getTime());

                final java.text.DateFormat df = DateFormat.getLongDateFormat(getApplicationContext());
                final EditText editText = findViewById(R.id.booking_date);
                editText.setText(df.format(appointment.getDateSample()));

                timePicker();
            });
            datePicker.show(getFragmentManager(), "Date Picker");
        }
    }

    /**
     * Asks for the hour and minute within now plus or minus two hours and writes them into the
     * sample date, keeping its day, seconds and milliseconds. It then redraws both header fields.
     */
    private void timePicker() {
        final Date date = mSampleRecord.getAppointment().getDateSample();
        final Date now = new Date();
        final TimePicker timePicker = TimePicker.newInstance(date,
                DateUtils.addHour(now, -2),
                DateUtils.addHour(now, +2)
        );

        // The seconds passed to the callback are ignored.
        timePicker.setCallBack((pickerView, hour, minute, second) -> {
            final AppointmentBeans appointment = mSampleRecord.getAppointment();
            final Calendar dateTime = new GregorianCalendar();
            dateTime.setTime(appointment.getDateSample());
            dateTime.set(Calendar.HOUR_OF_DAY, hour);
            dateTime.set(Calendar.MINUTE, minute);
            appointment.setDateSample(dateTime.getTime());

            java.text.DateFormat df = DateFormat.getLongDateFormat(getApplicationContext());
            EditText editText = findViewById(R.id.booking_date);
            editText.setText(df.format(appointment.getDateSample()));

            df = DateFormat.getTimeFormat(getApplicationContext());
            editText = findViewById(R.id.appointment_time);
            editText.setText(df.format(appointment.getDateSample()));
            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                    "Changement de date du dossier " + appointment.getDateSample(),
                    getClass(), "timePicker");
        });
        timePicker.show(getSupportFragmentManager(), "Time Picker");
    }

    /**
     * Walks the analyses and opens at most one dialog: a missing device result first, otherwise a
     * comment question. Each dialog's buttons call back here, so the questions come one after
     * another. When none is left, the trod list is rebuilt. A finished record skips all of this.
     */
    private void commentAllAnalysis() {
        if (mSampleRecord.getAppointment().isOver()) {
            return;
        }
        for (AnalysisBeans analysisBeans : mSampleRecord.getAppointment().getAnalysisList()) {
            // Returning at the first dialog keeps dialogs from stacking. The button callback
            // restarts the walk from the first analysis.
            if (requestDmdivResult(analysisBeans) || commentAnalysis(analysisBeans)) {
                return;
            }
        }
        initTrod();
    }

    /**
     * Opens the comment dialog for an analysis that has a value choice and has not yet been asked
     * in this record, and returns true. Otherwise it returns false so the walk moves on.
     */
    private boolean commentAnalysis(AnalysisBeans analysisBeans) {

        BiologyAnalysisBeans analysis = analysisBeans.getAnalysis();
        if (analysis == null) {
            analysis = new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, analysisBeans.getAnalysisPK());
        }
        if (analysis.getValueChoice() != null && !mSampleRecord.isAnalysisAnswered(analysis)) {
            final AnalysisCommentDialog dialog = new AnalysisCommentDialog(this, analysis);
            dialog.setTitle(analysis.getLabel());
            BiologyAnalysisBeans finalAnalysis = analysis;
            dialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                for (AnalysisBeans appointmentAnalysis : mSampleRecord.getAppointment().getAnalysisList()) {
                    if (appointmentAnalysis.getAnalysisPK().equals(finalAnalysis.getServerPK())) {
                        // An empty answer leaves any earlier comment in place. Only the first
                        // appointment analysis with this key receives the comment.
                        if (!dialog.getInput().getText().toString().isEmpty()) {
                            appointmentAnalysis.setComment(dialog.getInput().getText().toString());
                        }
                        break;
                    }
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dialog.getInput().getWindowToken(), 0);
                commentAllAnalysis();
            });
            // Cancel also resumes the walk. The analysis stays marked as asked, so it is not
            // offered again.
            dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dialog.getInput().getWindowToken(), 0);
                dialogInterface.cancel();
                commentAllAnalysis();
            });
            dialog.show();
            // The analysis is marked as asked right after the dialog shows, before any answer, so
            // the next walk skips it whichever button is pressed.
            mSampleRecord.addAnalysisAnswered(analysis);
            return true;
        }
        return false;
    }

    /**
     * Opens the result dialog for the record's trod analysis, or for an analysis whose result kind
     * is not NO_RESULT and which is entered directly, by hand or with a picture. An analysis whose
     * stored result already has a first value is skipped.
     */
    private boolean requestDmdivResult(AnalysisBeans analysisBeans) {


        BiologyAnalysisBeans analysis = analysisBeans.getAnalysis();
        if (analysis == null) {
            analysis = new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, analysisBeans.getAnalysisPK());
        }

        if ((mSampleRecord.getTrodAnalysis() != null && mSampleRecord.getTrodAnalysis().equals(analysis)) ||
                (!CatalogDao.NO_RESULT.equals(analysis.getResultId()) && (CatalogDao.INPUT_MODE_DIRECT_MANUAL.equals(analysis.getInputModeResultId()) ||
                        CatalogDao.INPUT_MODE_DIRECT_MANUAL_PHOTO.equals(analysis.getInputModeResultId())))) {
            DmdivResultBeans dmdiv = mSampleRecord.getDmdivResult(analysis);
            // A result with a first value counts as done, so once one is saved the next walk moves
            // past this analysis.
            if (dmdiv != null && dmdiv.getResultValue1() != null) {
                return false;
            }
            mResultAnalysisDialog = new AnalysisDmdivResultDialog(this, null, this, mEnvironment, analysis, dmdiv);
            mResultAnalysisDialog.setTitle(R.string.analysis_dialog_title_result);
            BiologyAnalysisBeans finalAnalysis = analysis;
            // The result is looked up again when OK is pressed, so one created in the meantime is
            // reused. A null lets saveDmdiv create a new one.
            mResultAnalysisDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                final DmdivResultBeans dmdivResult = mSampleRecord.getDmdivResult(finalAnalysis);
                saveDmdiv(dmdivResult, finalAnalysis);
                commentAllAnalysis();
            });
            // For the trod analysis, cancel drops the whole record. It logs a cancellation and
            // calls the superclass back handler directly, which skips this class's confirmation
            // and queue restart.
            if (mSampleRecord.getTrodAnalysis() != null && mSampleRecord.getTrodAnalysis().equals(analysis)) {
                mResultAnalysisDialog.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    Logger.log(LogLevel.INFO, AppointmentActivity.this, mEnvironment,
                            "Annulation d'un dossier pour le patient " + mSampleRecord.getAppointment().getPatient().getExternalPk(),
                            getClass(), "requestDmdivResult");
                    AppointmentActivity.super.onBackPressed();
                });
            }
            mResultAnalysisDialog.setListener(mAnalysisDmdivResultDialogListener);
            mResultAnalysisDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Stores the dialog's result into a device result, creating a DMDIV_TROD_DIVERS entry for the
     * analysis when none is given. The result date is always refreshed; the value and type change
     * only when the dialog holds one for the analysis's result kind.
     */
    private void saveDmdiv(@Nullable DmdivResultBeans dmdivResultBeans, BiologyAnalysisBeans analysisBeans) {
        if (dmdivResultBeans == null) {
            dmdivResultBeans = new DmdivResultBeans();
            mSampleRecord.getAppointment().getDmdivResultList().add(dmdivResultBeans);
            dmdivResultBeans.setDmdivId(CatalogDao.DMDIV_TROD_DIVERS);
            dmdivResultBeans.setDmdivAnalysisCode(analysisBeans.getLoincCode());
            dmdivResultBeans.setAppointmentOid(mSampleRecord.getAppointment().getUuid());
            dmdivResultBeans.setAnalysisId(analysisBeans.getServerId());
        }
        dmdivResultBeans.setResultDate(new Date());

        // Covid results store the chosen catalog id with type 10, which initDmdivLabPad turns back
        // into a label. Numeric results store the entered text with type 1. Other result kinds
        // store no value.
        if (CatalogDao.RESULT_COVID.equals(analysisBeans.getResultId())) {
            if (mResultAnalysisDialog.getCovidResultId() != null) {
                dmdivResultBeans.setResultValue1(mResultAnalysisDialog.getCovidResultId().toString());
                dmdivResultBeans.setResultType1(10);
            }
        } else if (CatalogDao.RESULT_NUM.equals(analysisBeans.getResultId())) {
            if (mResultAnalysisDialog.getNumResult() != null) {
                dmdivResultBeans.setResultValue1(mResultAnalysisDialog.getNumResult());
                dmdivResultBeans.setResultType1(1);
            }
        }
        // A new picture replaces the result's enclosure and starts its upload.
        if (mResultAnalysisDialog.getNewEnclosure() != null) {
            dmdivResultBeans.setEnclosure(mResultAnalysisDialog.getNewEnclosure());
            new FileSync(AppointmentActivity.this, mEnvironment).execute(dmdivResultBeans.getEnclosure());
            Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "New dmdiv enclosure", getClass(), "requestResult");
        }
    }

    /**
     * Toggles urgency. A null or "-1" key becomes "0" (urgent) and opens the comment box with the
     * keyboard, while "0" becomes "-1". The comment text is kept when urgency is removed.
     */
    @SuppressWarnings("unused")
    public void urgentPressed(final View view) {
        if (view.getId() == R.id.appointment_urgent_button) {

            final TextInputLayout urgentLayout = findViewById(R.id.appointment_urgent_comment_layout);
            final EditText urgentComment = findViewById(R.id.appointment_urgent_comment);
            final Button urgent = findViewById(R.id.appointment_urgent_button);

            final AppointmentBeans appointment = mSampleRecord.getAppointment();
            if (appointment.getEmergencyTransmissionPK() == null ||
                    "-1".equals(appointment.getEmergencyTransmissionPK())) {
                appointment.setEmergencyTransmissionPK("0");
                urgentLayout.setVisibility(View.VISIBLE);
                urgentComment.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(urgentComment, InputMethodManager.SHOW_IMPLICIT);
                urgent.setText(R.string.appointment_button_priority_urgent);
                urgent.setBackgroundColor(getResources().getColor(R.color.holo_red_light));
                Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Urgent selected", getClass(), "urgentPressed");
            } else {
                appointment.setEmergencyTransmissionPK("-1");
                urgentLayout.setVisibility(View.GONE);
                urgent.setText(R.string.appointment_button_priority_normal);
                urgent.setBackgroundColor(getResources().getColor(R.color.holo_green_light));
                Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment, "Urgent unselected", getClass(), "urgentPressed");
            }
        }
    }

    @SuppressWarnings("unused")
    public void onClickPatient(View v) {
        openPatient();
    }

    /**
     * Opens the patient screen with the current patient, the initial patient and whether the
     * telephone question is displayed. It returns as code 22.
     */
    private void openPatient() {
        final boolean displayAddress = mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_TELEPHONE, mEnvironment);
        startActivityForResult(PatientActivity.newInstance(this, mSampleRecord.getAppointment().getPatient(),
                mSampleRecord.getInitialPatient(), displayAddress), 22);
    }

    /**
     * Patient typology question, shown according to the record's display rule. When nothing is
     * stored, the spinner starts on the catalog default, but the appointment only receives an id
     * once the listener fires.
     */
    private void initPatientTypology() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PATIENT_TYPOLOGY, mEnvironment)) {
            mLayoutPatientTypology.setVisibility(View.VISIBLE);
            mLayoutPatientTypology.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpinnerPatientTypology.getSpinner().isEnabled()) {
                        mSpinnerPatientTypology.getSpinner().performClick();
                    }
                }
            });
            mSpinnerPatientTypology.getSpinner().setAdapter(mPatientTypologyAdapter);
            if (appointment.getCovidHouseTypologyId() == null) {
                CatalogBeans defaultCatalog = new CatalogDaoImpl(this).findDefault(mEnvironment, CatalogDao.TYPE_PATIENT_TYPOLOGY);
                mSpinnerPatientTypology.getSpinner().setSelection(mPatientTypologyAdapter.getPosition(defaultCatalog.getServerId()));
            } else {
                mSpinnerPatientTypology.getSpinner().setSelection(mPatientTypologyAdapter.getPosition(appointment.getCovidHouseTypologyId()));
            }
            if (appointment.isOver()) {
                mSpinnerPatientTypology.getSpinner().setEnabled(false);
                mSpinnerPatientTypology.getSpinner().setBackground(null);
            } else {
                mSpinnerPatientTypology.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        appointment.setCovidHouseTypologyId(mPatientTypologyAdapter.getItem(position).getServerId());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Patient typology changed " + appointment.getCovidHouseTypologyId(), getClass(), "initPatientTypology");
                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            // Hiding the question clears its value, so the answer to a question that no longer
            // applies is not kept.
            appointment.setCovidHouseTypologyId(null);
            mLayoutPatientTypology.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as initPatientTypology, applied to the symptom appearance question.
     */
    private void initSymptomAppearance() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_SYMPTOM_APPEARANCE, mEnvironment)) {
            mLayoutSymptomAppearance.setVisibility(View.VISIBLE);
            mLayoutSymptomAppearance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSpinnerSymptomAppearance.getSpinner().isEnabled()) {
                        mSpinnerSymptomAppearance.getSpinner().performClick();
                    }
                }
            });
            mSpinnerSymptomAppearance.getSpinner().setAdapter(mSymptomAppearanceAdapter);
            if (appointment.getCovidFirstSymptomOnsetId() == null) {
                CatalogBeans defaultCatalog = new CatalogDaoImpl(this).findDefault(mEnvironment, CatalogDao.TYPE_SYMPTOM_APPEARANCE);
                mSpinnerSymptomAppearance.getSpinner().setSelection(mSymptomAppearanceAdapter.getPosition(defaultCatalog.getServerId()));
            } else {
                mSpinnerSymptomAppearance.getSpinner().setSelection(mSymptomAppearanceAdapter.getPosition(appointment.getCovidFirstSymptomOnsetId()));

            }
            if (appointment.isOver()) {
                mSpinnerSymptomAppearance.getSpinner().setEnabled(false);
                mSpinnerSymptomAppearance.getSpinner().setBackground(null);
            } else {
                mSpinnerSymptomAppearance.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        appointment.setCovidFirstSymptomOnsetId(mSymptomAppearanceAdapter.getItem(position).getServerId());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Symptom appareance changed " + appointment.getCovidFirstSymptomOnsetId(), getClass(), "initSymptomAppearance");

                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            appointment.setCovidFirstSymptomOnsetId(null);
            mLayoutSymptomAppearance.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the health professional question, except that its row has no tap handler.
     */
    private void initHealthProfessional() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_HEALTH_PROFESSIONAL, mEnvironment)) {
            mLayoutHealthProfessional.setVisibility(View.VISIBLE);
            mSpinnerHealthProfessional.getSpinner().setAdapter(mHealthProfessionalAdapter);
            if (appointment.getHealthProfessionnalId() == null) {
                CatalogBeans defaultCatalog = new CatalogDaoImpl(this).findDefault(mEnvironment, CatalogDao.TYPE_HEALTH_PROFESSIONAL);
                mSpinnerHealthProfessional.getSpinner().setSelection(mHealthProfessionalAdapter.getPosition(defaultCatalog.getServerId()));
            } else {
                mSpinnerHealthProfessional.getSpinner().setSelection(mHealthProfessionalAdapter.getPosition(appointment.getHealthProfessionnalId()));
            }
            if (appointment.isOver()) {
                mSpinnerHealthProfessional.getSpinner().setEnabled(false);
                mSpinnerHealthProfessional.getSpinner().setBackground(null);
            } else {
                mSpinnerHealthProfessional.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        appointment.setHealthProfessionnalId(mHealthProfessionalAdapter.getItem(position).getServerId());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Health professional changed " + appointment.getHealthProfessionnalId(), getClass(), "initHealthProfessional");

                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            appointment.setHealthProfessionnalId(null);
            mLayoutHealthProfessional.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the contact question, also without a row tap handler.
     */
    private void initContactCovid() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PATIENT_CONTACT, mEnvironment)) {
            mLayoutContactCovid.setVisibility(View.VISIBLE);
            mSpinnerContactCovid.getSpinner().setAdapter(mContactCovidAdapter);
            if (appointment.getCovidContactId() == null) {
                CatalogBeans defaultCatalog = new CatalogDaoImpl(this).findDefault(mEnvironment, CatalogDao.TYPE_CONTACT_COVID);
                mSpinnerContactCovid.getSpinner().setSelection(mContactCovidAdapter.getPosition(defaultCatalog.getServerId()));
            } else {
                mSpinnerContactCovid.getSpinner().setSelection(mContactCovidAdapter.getPosition(appointment.getCovidContactId()));
            }
            if (appointment.isOver()) {
                mSpinnerContactCovid.getSpinner().setEnabled(false);
                mSpinnerContactCovid.getSpinner().setBackground(null);
            } else {
                mSpinnerContactCovid.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        appointment.setCovidContactId(mContactCovidAdapter.getItem(position).getServerId());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Contact covid changed " + appointment.getCovidContactId(), getClass(), "initContactCovid");

                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            appointment.setCovidContactId(null);
            mLayoutContactCovid.setVisibility(View.GONE);
        }
    }

    /**
     * Country question. Its default comes from the land table rather than from the catalog.
     */
    private void initCountry() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_COUNTRY, mEnvironment)) {
            mLayoutCountry.setVisibility(View.VISIBLE);
            mSpinnerCountry.getSpinner().setAdapter(mCountryAdapter);
            if (appointment.getCovidCountryId() == null) {
                LandBeans defaultCatalog = new LandDaoImpl(this).findDefault(mEnvironment);
                mSpinnerCountry.getSpinner().setSelection(mCountryAdapter.getPosition(defaultCatalog.getServerId()));
            } else {
                mSpinnerCountry.getSpinner().setSelection(mCountryAdapter.getPosition(appointment.getCovidCountryId()));
            }
            if (appointment.isOver()) {
                mSpinnerCountry.getSpinner().setEnabled(false);
                mSpinnerCountry.getSpinner().setBackground(null);
            } else {
                mSpinnerCountry.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        appointment.setCovidCountryId(mCountryAdapter.getItem(position).getServerId());
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Country changed " + appointment.getCovidCountryId(), getClass(), "initCountry");

                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            appointment.setCovidCountryId(null);
            mLayoutCountry.setVisibility(View.GONE);
        }
    }

    /**
     * Foreign country question. With nothing stored no default is selected, and a null item leaves
     * the stored id unchanged.
     */
    private void initForeignCountry() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_FOREIGN_COUNTRY, mEnvironment)) {
            mLayoutForeignCountry.setVisibility(View.VISIBLE);
            mSpinnerForeignCountry.getSpinner().setAdapter(mForeignCountryAdapter);
            if (appointment.getCovidForeignCountryId() != null) {
                mSpinnerForeignCountry.getSpinner().setSelection(mForeignCountryAdapter.getPosition(appointment.getCovidForeignCountryId()));
            }
            if (appointment.isOver()) {
                mSpinnerForeignCountry.getSpinner().setEnabled(false);
                mSpinnerForeignCountry.getSpinner().setBackground(null);
            } else {
                mSpinnerForeignCountry.setOnItemChosenListener(new FloatLabelSpinner.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                        final AppointmentBeans appointment = mSampleRecord.getAppointment();
                        LandBeans catalog = mForeignCountryAdapter.getItem(position);
                        if (catalog != null) {
                            appointment.setCovidForeignCountryId(catalog.getServerId());
                        }
                        Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                                "Foreign ountry changed " + appointment.getCovidForeignCountryId(), getClass(), "initForeignCountry");

                    }

                    @Override
                    public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {

                    }
                });
            }
        } else {
            appointment.setCovidForeignCountryId(null);
            mLayoutForeignCountry.setVisibility(View.GONE);
        }
    }

    /**
     * Temporary address, kept as exactly one of zip code, department or country. The stored value
     * picks which input shows: department first, then country, otherwise zip code. When the
     * question is hidden, all three values are cleared.
     */
    private void initTempAddress() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_TEMP_ZIPCODE, mEnvironment)) {
            mLayoutTempAddress.setVisibility(View.VISIBLE);
            mSpinnerTempAddressType.setAdapter(mTempAddressTypeAdapter);
            if (appointment.getCovidTemporaryDepartmentId() != null) {
                mSpinnerTempAddressType.setSelection(mTempAddressTypeAdapter.getPosition(getString(R.string.appointment_label_patient_covid_temp_department)));
                initTempAddressDepartment();
            } else if (appointment.getCovidTemporaryCountryId() != null) {
                mSpinnerTempAddressType.setSelection(mTempAddressTypeAdapter.getPosition(getString(R.string.appointment_label_patient_covid_temp_country)));
                initTempAddressCountry();
            } else {
                mSpinnerTempAddressType.setSelection(mTempAddressTypeAdapter.getPosition(getString(R.string.appointment_label_patient_covid_temp_zipcode)));
                initTempAddressZipCode();
            }
            if (appointment.isOver()) {
                mSpinnerTempAddressType.setEnabled(false);
                mSpinnerTempAddressType.setBackground(null);
            } else {
                // Switching the type runs the matching init method, which clears the other two
                // values.
                mSpinnerTempAddressType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == 0) {
                            initTempAddressZipCode();
                        } else if (position == 1) {
                            initTempAddressDepartment();
                        } else if (position == 2) {
                            initTempAddressCountry();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } else {
            appointment.setCovidTemporaryZipCode(null);
            appointment.setCovidTemporaryDepartmentId(null);
            appointment.setCovidTemporaryCountryId(null);
            mLayoutTempAddress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the zip code input and drops the department and country values.
     */
    private void initTempAddressZipCode() {
        mInputTempAddressZipCode.setVisibility(View.VISIBLE);
        mSpinnerTempAddressDepartment.setVisibility(View.GONE);
        mSpinnerTempAddressCountry.setVisibility(View.GONE);
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        appointment.setCovidTemporaryDepartmentId(null);
        appointment.setCovidTemporaryCountryId(null);
        // The previous watcher is removed first. Otherwise setText would fire it, and each rerun
        // would stack another watcher on the field.
        mInputTempAddressZipCode.removeTextChangedListener(mTempAddressZipCodeWatcher);
        mInputTempAddressZipCode.setText(appointment.getCovidTemporaryZipCode());
        if (appointment.isOver()) {
            mInputTempAddressZipCode.setEnabled(false);
        }
        // The watcher captures this call's appointment object, so it writes into the record that
        // was current when it was added.
        mInputTempAddressZipCode.addTextChangedListener(mTempAddressZipCodeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field stores null rather than an empty string.
                if (!s.toString().isEmpty()) {
                    appointment.setCovidTemporaryZipCode(s.toString());
                } else {
                    appointment.setCovidTemporaryZipCode(null);
                }
                Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                        "Temp zipcode changed " + appointment.getCovidTemporaryZipCode(), getClass(), "initTempAddressZipCode");

            }
        });
    }

    /**
     * Shows the department spinner, drops the zip code and country values, and restores a stored
     * department.
     */
    private void initTempAddressDepartment() {
        mInputTempAddressZipCode.setVisibility(View.GONE);
        mSpinnerTempAddressDepartment.setVisibility(View.VISIBLE);
        mSpinnerTempAddressCountry.setVisibility(View.GONE);
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        appointment.setCovidTemporaryZipCode(null);
        appointment.setCovidTemporaryCountryId(null);
        mSpinnerTempAddressDepartment.setAdapter(mTempAddressDepartmentAdapter);
        if (appointment.getCovidTemporaryDepartmentId() != null) {
            mSpinnerTempAddressDepartment.setSelection(mTempAddressDepartmentAdapter.getPosition(appointment.getCovidTemporaryDepartmentId()));
        }
        if (appointment.isOver()) {
            mSpinnerTempAddressDepartment.setEnabled(false);
            mSpinnerTempAddressDepartment.setBackground(null);
        } else {
            mSpinnerTempAddressDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final AppointmentBeans appointment = mSampleRecord.getAppointment();
                    final CatalogBeans catalog = mTempAddressDepartmentAdapter.getItem(position);
                    // A null item clears the department.
                    if (catalog != null) {
                        appointment.setCovidTemporaryDepartmentId(catalog.getServerId());
                    } else {
                        appointment.setCovidTemporaryDepartmentId(null);
                    }
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                            "Temp department changed " + appointment.getCovidTemporaryDepartmentId(), getClass(), "initTempAddressDepartment");

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Country counterpart: shows the country spinner and drops the zip code and department values.
     */
    private void initTempAddressCountry() {
        mInputTempAddressZipCode.setVisibility(View.GONE);
        mSpinnerTempAddressDepartment.setVisibility(View.GONE);
        mSpinnerTempAddressCountry.setVisibility(View.VISIBLE);
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        appointment.setCovidTemporaryZipCode(null);
        appointment.setCovidTemporaryDepartmentId(null);
        mSpinnerTempAddressCountry.setAdapter(mTempAddressCountryAdapter);
        if (appointment.getCovidTemporaryCountryId() != null) {
            mSpinnerTempAddressCountry.setSelection(mTempAddressCountryAdapter.getPosition(appointment.getCovidTemporaryCountryId()));
        }
        if (appointment.isOver()) {
            mSpinnerTempAddressCountry.setEnabled(false);
            mSpinnerTempAddressCountry.setBackground(null);
        } else {
            mSpinnerTempAddressCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    final AppointmentBeans appointment = mSampleRecord.getAppointment();
                    final LandBeans land = mTempAddressCountryAdapter.getItem(position);
                    if (land != null) {
                        appointment.setCovidTemporaryCountryId(land.getServerId());
                    } else {
                        appointment.setCovidTemporaryCountryId(null);
                    }
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                            "Temp country changed " + appointment.getCovidTemporaryCountryId(), getClass(), "initTempAddressCountry");

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Campaign number question, with the same watcher handling as the zip code: removed before
     * setText, replaced afterwards, and an empty field stored as null. When the question is
     * hidden, the number is cleared.
     */
    private void initCampaignNumber() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_COMPAIGN_NUNMBER, mEnvironment)) {
            mLayoutCampaignNumber.setVisibility(View.VISIBLE);

            mInputCampaignNumber.removeTextChangedListener(mCampaignNumberWatcher);
            mInputCampaignNumber.setText(appointment.getCovidScreeningCampaignNumber());
            if (appointment.isOver()) {
                mInputCampaignNumber.setEnabled(false);
                // A disabled field keeps the primary text colour.
                mInputCampaignNumber.setTextColor(getResources().getColor(R.color.primary_text));
            }
            mInputCampaignNumber.addTextChangedListener(mCampaignNumberWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String number = s.toString();
                    if (number.isEmpty()) {
                        appointment.setCovidScreeningCampaignNumber(null);
                    } else {
                        appointment.setCovidScreeningCampaignNumber(number);
                    }
                    Logger.log(LogLevel.DEBUG, AppointmentActivity.this, mEnvironment,
                            "Campaign number changed " + appointment.getCovidScreeningCampaignNumber(), getClass(), "initCampaignNumber");

                }
            });
        } else {
            appointment.setCovidScreeningCampaignNumber(null);
            mLayoutCampaignNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a link to the patient screen when the telephone question is displayed and the patient
     * has no phone at all, which is the case checkPatient refuses.
     */
    private void initPatientRedirect() {
        final PatientBeans patient = mSampleRecord.getAppointment().getPatient();
        final boolean visible = mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_TELEPHONE, mEnvironment);
        if (visible && patient.getPhone() == null && patient.getPortablePhone() == null) {
            mLayoutPatientRedirect.setVisibility(View.VISIBLE);
            mLayoutPatientRedirect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(PatientActivity.newInstance(AppointmentActivity.this, mSampleRecord.getAppointment().getPatient(),
                            mSampleRecord.getInitialPatient(), visible), 22);
                }
            });
        } else {
            mLayoutPatientRedirect.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a link to the prescription screen when the prescription date question is displayed and
     * there is no main prescription with a begin date, which is the case checkPrescription
     * refuses.
     */
    private void initPrescriptionRedirect() {
        final AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (mSampleRecord.shouldDisplay(this, CatalogDao.BIOLOGICAL_CONTROL_PRESCRIPTION_DATE, mEnvironment) &&
                (appointment.getMainPrescription() == null || appointment.getMainPrescription().getPrescription().getBeginDate() == null)) {
            mLayoutPrescriptionRedirect.setVisibility(View.VISIBLE);
            mLayoutPrescriptionRedirect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppointmentPrescriptionBeans ap = mSampleRecord.getAppointment().getMainPrescription();
                    PrescriptionBeans prescription = null;
                    if (ap != null) {
                        prescription = ap.getPrescription();
                    }
                    startActivityForResult(PrescriptionActivity.newInstance(AppointmentActivity.this, mSampleRecord, prescription, true), 1);
                }
            });
        } else {
            mLayoutPrescriptionRedirect.setVisibility(View.GONE);
        }
    }
}
