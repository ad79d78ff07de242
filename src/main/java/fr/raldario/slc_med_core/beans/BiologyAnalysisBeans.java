/*
 * Holds one analysis of the catalogue, filled from JSON through its fields and read through
 * getters only. Identity rests on the server PK alone: equals and hashCode compare just that, so
 * two instances with the same PK count as one in sets and maps whatever their other fields, and
 * two with a null PK are equal. toString gives the label, which is what an ArrayAdapter shows for
 * each item.
 */
package fr.raldario.slc_med_core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * An analysis of the laboratory's catalogue. The platform lists the performing laboratories as
 * "#id#id#".
 */
public class BiologyAnalysisBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long serverId;
    private String code;
    private String label;
    private String loincCode;
    /**
     * For example "#12#34#" names two laboratories, in the "#id#id#" form the class comment gives.
     */
    private String platform;
    private Long resultId;
    private Long inputModeResultId;
    private String valueChoice;
    private Long sendSidepId;
    private Integer minimumWaitingTime;
    private Date dateO;
    /**
     * Starts as an empty list, so an analysis whose JSON has no tube list still returns a list
     * rather than null.
     */
    private List<BiologicalAnalysisTubeBeans> tubeList = new ArrayList<>();

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getLoincCode() {
        return loincCode;
    }

    public String getPlatform() {
        return platform;
    }

    public Long getResultId() {
        return resultId;
    }

    public Long getInputModeResultId() {
        return inputModeResultId;
    }

    public String getValueChoice() {
        return valueChoice;
    }

    public Long getSendSidepId() {
        return sendSidepId;
    }

    public Integer getMinimumWaitingTime() {
        return minimumWaitingTime;
    }

    /**
     * @return the day the analysis became obsolete, or null
     */
    public Date getDateO() {
        return dateO;
    }

    public List<BiologicalAnalysisTubeBeans> getTubeList() {
        return tubeList;
    }

    /**
     * Analyses are the same when their server PKs are.
     */
    @Override
    public boolean equals(Object pObject) {
        return pObject instanceof BiologyAnalysisBeans && Objects.equals(serverPK, ((BiologyAnalysisBeans) pObject).serverPK);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal analyses share a hash; a null PK hashes
        // to 0.
        return Objects.hashCode(serverPK);
    }

    @Override
    public String toString() {
        // Gives null when the label is absent.
        return label;
    }
}
