/*
 * Plain bean for one device or rapid test result of an appointment, with plain accessors.
 * SampleRecord and SampleRecordFactory find results in the appointment's list by three of its
 * fields: dmdiv id, analysis id and product external PK.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;
import java.util.Date;

import fr.raldario.core.beans.EnclosureBeans;

/**
 * A result read on a device (dmdiv) or typed for a rapid test; its value is a catalog id (type 10)
 * or a number (type 1).
 */
public class DmdivResultBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SampleRecord counts a result as a rapid test only when this is one of the three CatalogDao
     * trod ids.
     */
    private Long dmdivId;
    private String dmdivAnalysisCode;
    /**
     * SampleRecord.getDmdivResult compares this with an analysis's server id, and
     * SampleRecordFactory passes it as text to findByServerPK. When null, the result matches no
     * analysis in either place.
     */
    private Long analysisId;
    private String appointmentOid;
    private Date resultDate;
    /**
     * Null means no result yet, and getTrodsWithResult skips such a result; an empty string still
     * counts as a result.
     */
    private String resultValue1;
    private Integer resultType1;
    private String batchNumber;
    private String productModel;
    private Date productExpirationDate;
    /**
     * Compared with the kit passed to withTrod; the first matching result that also has an
     * analysis id decides the record's rapid test analysis.
     */
    private String productExternalPk;
    private EnclosureBeans enclosure;

    public Long getDmdivId() {
        return dmdivId;
    }

    public void setDmdivId(Long dmdivId) {
        this.dmdivId = dmdivId;
    }

    public String getDmdivAnalysisCode() {
        return dmdivAnalysisCode;
    }

    public void setDmdivAnalysisCode(String dmdivAnalysisCode) {
        this.dmdivAnalysisCode = dmdivAnalysisCode;
    }

    public Long getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(Long analysisId) {
        this.analysisId = analysisId;
    }

    public void setAppointmentOid(String appointmentOid) {
        this.appointmentOid = appointmentOid;
    }

    public void setResultDate(Date resultDate) {
        this.resultDate = resultDate;
    }

    public String getResultValue1() {
        return resultValue1;
    }

    public void setResultValue1(String resultValue1) {
        this.resultValue1 = resultValue1;
    }

    public Integer getResultType1() {
        return resultType1;
    }

    public void setResultType1(Integer resultType1) {
        this.resultType1 = resultType1;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public void setProductExpirationDate(Date productExpirationDate) {
        this.productExpirationDate = productExpirationDate;
    }

    public String getProductExternalPk() {
        return productExternalPk;
    }

    public void setProductExternalPk(String productExternalPk) {
        this.productExternalPk = productExternalPk;
    }

    public EnclosureBeans getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(EnclosureBeans enclosure) {
        this.enclosure = enclosure;
    }
}
