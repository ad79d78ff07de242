package fr.raldario.thuit.record;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.BarCodeParamBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * One sample record as the screens pass it on: the appointment being filled in, the patient as it
 * was when the record opened, the analysis of the scanned rapid test (trod) if any, and the
 * analyses whose comment was already asked. Built by SampleRecordFactory.
 */
public class SampleRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final List<Long> TRODS = Arrays.asList(CatalogDao.DMDIV_TROD_DIVERS, CatalogDao.DMDIV_TROD_PAD, CatalogDao.DMDIV_TROD_BIOSYNEX);

    private final AppointmentBeans mAppointment;
    private final PatientBeans mInitialPatient;
    private final BiologyAnalysisBeans mTrodAnalysis;
    private final Set<BiologyAnalysisBeans> mAnalysisAnswered = new HashSet<>();

    SampleRecord(AppointmentBeans pAppointment, PatientBeans pInitialPatient, BiologyAnalysisBeans pTrodAnalysis) {
        mAppointment = pAppointment;
        mInitialPatient = pInitialPatient;
        mTrodAnalysis = pTrodAnalysis;
    }

    public AppointmentBeans getAppointment() {
        return mAppointment;
    }

    public PatientBeans getInitialPatient() {
        return mInitialPatient;
    }

    /**
     * @return the analysis of the rapid test the record was opened for, or null
     */
    public BiologyAnalysisBeans getTrodAnalysis() {
        return mTrodAnalysis;
    }

    /**
     * @return the barcode of that type on the appointment, or null
     */
    public BarCodeBeans getBarCode(BarCodeParamBeans pParam) {
        for (BarCodeBeans barCode : mAppointment.getBarcodeList()) {
            if (Objects.equals(pParam.getServerPK(), barCode.getTypePK())) {
                return barCode;
            }
        }
        return null;
    }

    /**
     * @return the appointment's analysis for that catalogue analysis, or null
     */
    public AnalysisBeans getAnalysis(BiologyAnalysisBeans pAnalysis) {
        for (AnalysisBeans analysis : mAppointment.getAnalysisList()) {
            if (Objects.equals(pAnalysis.getServerPK(), analysis.getAnalysisPK())) {
                return analysis;
            }
        }
        return null;
    }

    /**
     * @return the result given for that analysis, or null
     */
    public DmdivResultBeans getDmdivResult(BiologyAnalysisBeans pAnalysis) {
        for (DmdivResultBeans result : mAppointment.getDmdivResultList()) {
            if (result.getAnalysisId() != null && result.getAnalysisId().equals(pAnalysis.getServerId())) {
                return result;
            }
        }
        return null;
    }

    /**
     * @return the rapid test results that hold a value
     */
    public List<DmdivResultBeans> getTrodsWithResult() {
        List<DmdivResultBeans> trods = new ArrayList<>();
        for (DmdivResultBeans result : mAppointment.getDmdivResultList()) {
            if (TRODS.contains(result.getDmdivId()) && result.getResultValue1() != null) {
                trods.add(result);
            }
        }
        return trods;
    }

    /**
     * A finished record keeps its analyses, and so does a record opened for a rapid test keep the
     * analysis of that test.
     */
    public boolean canBeRemove(Context pContext, AnalysisBeans pAnalysis, Environment pEnvironment) {
        return !mAppointment.isOver() && (mTrodAnalysis == null || !Objects.equals(mTrodAnalysis.getServerPK(), pAnalysis.getAnalysisPK()));
    }

    public boolean isAnalysisAnswered(BiologyAnalysisBeans pAnalysis) {
        return mAnalysisAnswered.contains(pAnalysis);
    }

    public void addAnalysisAnswered(BiologyAnalysisBeans pAnalysis) {
        mAnalysisAnswered.add(pAnalysis);
    }

    public void removeAnalysisAnswered(BiologyAnalysisBeans pAnalysis) {
        mAnalysisAnswered.remove(pAnalysis);
    }

    /**
     * A biological control asks for its field when the record has analyses and the laboratory's
     * catalogue holds the control, not closed.
     */
    public boolean shouldDisplay(Context pContext, Long pBiologicalControlId, Environment pEnvironment) {
        if (mAppointment.getAnalysisList().isEmpty()) {
            return false;
        }
        CatalogBeans control = new CatalogDaoImpl(pContext).findByPK(pEnvironment, pBiologicalControlId.toString());
        return control != null && (control.getDateO() == null || control.getDateO().after(new Date()));
    }
}
