/*
 * Read-only settings record linking a sampling office, by establishmentSampleId, to a
 * laboratoryCareMultipleId. The server keys it by serverPK.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * The settings of the samplers of a sampling office.
 */
public class SamplerEstablishmentBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long establishmentSampleId;
    private Long laboratoryCareMultipleId;

    public String getServerPK() {
        return serverPK;
    }

    public Long getEstablishmentSampleId() {
        return establishmentSampleId;
    }

    public Long getLaboratoryCareMultipleId() {
        return laboratoryCareMultipleId;
    }
}
