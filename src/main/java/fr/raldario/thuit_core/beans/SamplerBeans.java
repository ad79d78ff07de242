/*
 * Adds the sampler's settings to the user bean: a fonctionId, several string settings that hold
 * "0" when their feature is on, and a boxed waiting time. All of them are read-only here.
 */
package fr.raldario.thuit_core.beans;

import fr.raldario.core.beans.UserBeans;

/**
 * A sampler, the user of the application. Its ...PK settings hold "0" when the feature is on.
 */
public class SamplerBeans extends UserBeans {

    private static final long serialVersionUID = 1L;

    private Long fonctionId;
    private String laboratoryPerformerPK;
    private String laboratoryCareMultiplePK;
    private String phonePrescriptionPK;
    private String phoneAnalysisPK;
    private String phoneSamplePK;
    private String multiPictsPk;
    private String collectorPK;
    private String patientFilterControlPK;
    /**
     * Boxed, so it can be null; unboxing a null value throws a NullPointerException.
     */
    private Integer sendPadWaitingTime;

    public Long getFonctionId() {
        return fonctionId;
    }

    public String getLaboratoryPerformerPK() {
        return laboratoryPerformerPK;
    }

    public String getLaboratoryCareMultiplePK() {
        return laboratoryCareMultiplePK;
    }

    public String getPhonePrescriptionPK() {
        return phonePrescriptionPK;
    }

    public String getPhoneAnalysisPK() {
        return phoneAnalysisPK;
    }

    public String getPhoneSamplePK() {
        return phoneSamplePK;
    }

    public String getMultiPictsPk() {
        return multiPictsPk;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public String getPatientFilterControlPK() {
        return patientFilterControlPK;
    }

    public Integer getSendPadWaitingTime() {
        return sendPadWaitingTime;
    }

    /**
     * A boxed Long outside the small-value cache, so compare it with equals, because == tests
     * object identity.
     */
    public static final Long SAMPLER_FUNCTION_REMPLACEMENT = -70300L;
}
