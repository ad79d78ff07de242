/*
 * Gathers a sample record's inputs through chained with… calls, each storing one value and
 * returning the factory, then turns them into a SampleRecord in build(). When no appointment is
 * given, build() creates one from the sampler, the patient, the environment's office and the
 * unfasting flag. In both cases, given tests replace the appointment's analyses. It then looks up
 * the analysis of the first rapid test result of the kit named by withTrod and converts the
 * appointment's patient into the initial patient. Order matters: withInfPatDrv sets the patient,
 * so a later withPatient replaces that patient but leaves the unfasting flag set.
 */
package fr.raldario.thuit.record;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.infpat.FastCovid;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;

/**
 * Builds a sample record: from an existing appointment, or a new appointment of the sampler for a
 * patient (scanned, or read from a drive-through pre-registration) with the chosen tests.
 */
public class SampleRecordFactory {

    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * Null makes build() create a new appointment; when set, the sampler, patient and unfasting
     * flag go unused, since build() reads them only for a new appointment.
     */
    private AppointmentBeans mAppointment;
    private SamplerBeans mSampler;
    private PatientBeans mPatient;
    /**
     * Null leaves the appointment's analysis list as it is; an empty collection empties it.
     */
    private Collection<BiologyAnalysisBeans> mTests;
    private String mTrod;
    /**
     * Set only by withInfPatDrv and never cleared, so it stays true for every later build() of
     * this factory.
     */
    private boolean mUnfasting;

    public SampleRecordFactory(Context pContext, Environment pEnvironment) {
        mContext = pContext;
        mEnvironment = pEnvironment;
    }

    public SampleRecordFactory withAppointment(AppointmentBeans pAppointment) {
        mAppointment = pAppointment;
        return this;
    }

    public SampleRecordFactory withSampler(SamplerBeans pSampler) {
        mSampler = pSampler;
        return this;
    }

    public SampleRecordFactory withPatient(PatientBeans pPatient) {
        mPatient = pPatient;
        return this;
    }

    /**
     * @param pTests the record's tests, in place of those the appointment lists
     */
    public SampleRecordFactory withTests(Collection<BiologyAnalysisBeans> pTests) {
        mTests = pTests;
        return this;
    }

    /**
     * @param pExternalPk the rapid test kit whose result the record is opened for
     */
    public SampleRecordFactory withTrod(String pExternalPk) {
        mTrod = pExternalPk;
        return this;
    }

    /**
     * The patient of the pre-registration, who comes unfasting.
     */
    public SampleRecordFactory withInfPatDrv(FastCovid pFastCovid) {
        PatientBeans patient = new PatientBeans();
        patient.setName(pFastCovid.nom);
        patient.setFirstName(pFastCovid.prenom);
        patient.setSex(pFastCovid.sexe);
        patient.setBirthdayString(pFastCovid.ddn);
        // Reads an eight-digit year-month-day string as midnight UTC; a null ddn gives a null
        // birthday with no parse attempted.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            patient.setBirthday(pFastCovid.ddn != null ? format.parse(pFastCovid.ddn) : null);
        } catch (ParseException e) {
            // When the text does not parse, no birthday is set and the birthday text stored above
            // is cleared too.
            patient.setBirthdayString(null);
        }
        patient.setSync(false);
        mPatient = patient;
        mUnfasting = true;
        return this;
    }

    public SampleRecord build() {
        AppointmentBeans appointment = mAppointment;
        if (appointment == null) {
            appointment = new AppointmentBeans();
            appointment.setUuid(UUID.randomUUID().toString());
            appointment.setDate(new Date());
            appointment.setSection(AppointmentBeans.Section.TODO_SAMPLER);
            appointment.setPatient(mPatient);
            if (mSampler != null) {
                appointment.setSamplerPK(mSampler.getServerPK());
            }
            if (mEnvironment.getOffice() != null) {
                appointment.setOfficePK(mEnvironment.getOffice().getServerPK());
            }
            if (mUnfasting) {
                appointment.setFoodConsumptionId(CatalogDao.UNFASTING);
            }
        }
        if (mTests != null) {
            // Works on the appointment itself, so an appointment passed to withAppointment loses
            // its earlier analyses in place. Each test becomes one AnalysisBeans keyed by its
            // server PK, the key SampleRecord.getAnalysis matches on.
            appointment.getAnalysisList().clear();
            for (BiologyAnalysisBeans test : mTests) {
                AnalysisBeans analysis = new AnalysisBeans();
                analysis.setAnalysis(test);
                analysis.setAnalysisPK(test.getServerPK());
                analysis.setAppointment(appointment);
                appointment.getAnalysisList().add(analysis);
            }
        }
        BiologyAnalysisBeans trodAnalysis = null;
        // With no trod set nothing matches and the record has no rapid test analysis. Otherwise
        // the first result of that kit that names an analysis wins, and its analysis id is looked
        // up as a server PK.
        for (DmdivResultBeans result : appointment.getDmdivResultList()) {
            if (mTrod != null && mTrod.equals(result.getProductExternalPk()) && result.getAnalysisId() != null) {
                trodAnalysis = new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, result.getAnalysisId().toString());
                break;
            }
        }
        PatientBeans patient = appointment.getPatient();
        // The appointment's patient is converted through JsonMapper.MAPPER and kept as the initial
        // patient; a null patient gives a null initial patient.
        PatientBeans initial = patient == null ? null : JsonMapper.MAPPER.convertValue(patient, PatientBeans.class);
        return new SampleRecord(appointment, initial, trodAnalysis);
    }
}
