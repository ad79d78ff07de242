/*
 * Holds one patient prescription as the server sends it: its server keys, the patient key, the
 * validity dates, the multiple counts, the analysis id list and an enclosure. equals and hashCode
 * both rest on serverPK, so a bean without one is only ever equal to itself. Only the dates,
 * multipleNumber and enclosure have setters here.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;
import java.util.Date;

import fr.raldario.core.beans.EnclosureBeans;

/**
 * A prescription of a patient; a renewable one may be used for several appointments until its end
 * date.
 */
public class PrescriptionBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private Long serverId;
    private String patientPK;
    private Date beginDate;
    private Date endDate;
    private int multipleNumber;
    private int multipleAppointmentCount;
    private String analysisIdList;
    private EnclosureBeans enclosure;

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getPatientPK() {
        return patientPK;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getMultipleNumber() {
        return multipleNumber;
    }

    public void setMultipleNumber(int multipleNumber) {
        this.multipleNumber = multipleNumber;
    }

    public int getMultipleAppointmentCount() {
        return multipleAppointmentCount;
    }

    public String getAnalysisIdList() {
        return analysisIdList;
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans enclosure) {
        this.enclosure = enclosure;
    }

    /**
     * Prescriptions known to the server are the same when their server PKs are; others only to themselves.
     */
    @Override
    public boolean equals(Object pObject) {
        // Two beans with serverPK "A" are equal even when they are distinct objects, while two
        // beans with null serverPK are equal only if they are the same object; instanceof also
        // makes equals(null) false.
        return this == pObject || serverPK != null && pObject instanceof PrescriptionBeans && serverPK.equals(((PrescriptionBeans) pObject).serverPK);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal beans share a serverPK and so a hash, and a bean without one gets
        // its identity hash, as its reference-only equality needs.
        return serverPK != null ? serverPK.hashCode() : System.identityHashCode(this);
    }
}
