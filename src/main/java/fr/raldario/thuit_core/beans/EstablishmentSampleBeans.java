package fr.raldario.thuit_core.beans;

import fr.raldario.core.beans.EnterpriseBeans;

/**
 * A sampling office, with the laboratory that performs its analyses.
 */
public class EstablishmentSampleBeans extends EnterpriseBeans {

    private static final long serialVersionUID = 1L;

    private Long laboratoryPerformerId;
    private Long depositRacingId;

    public Long getLaboratoryPerformerId() {
        return laboratoryPerformerId;
    }

    public Long getDepositRacingId() {
        return depositRacingId;
    }
}
