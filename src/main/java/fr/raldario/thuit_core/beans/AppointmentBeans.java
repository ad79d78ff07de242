/*
 * Holds one appointment's data as a mutable bean: getters and setters for its identifiers,
 * patient, dates, place in the workflow and many coded ids. Its six lists start empty and are
 * handed out as the fields themselves, so callers add to and clear them in place. Identity rests
 * on the local database id alone: equals and hashCode use it, and getPK gives it as text.
 * SampleRecordFactory fills a new instance with uuid, date, section, sampler, office and patient,
 * and SampleRecord reads the lists and the over flag.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * A sampling appointment and its record: the patient, the prescriptions, analyses, device results,
 * barcodes and attachments, where the sample goes, and where the record stands (section, status).
 * The id is the local database's, the server PK and id the server's.
 */
public class AppointmentBeans implements Serializable {

    /**
     * Java serialization checks this value, and SampleRecord holds an appointment and is
     * serializable, so changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Zero until set by setId; equals treats zero as not stored, so such appointments equal only
     * themselves.
     */
    private int id;
    /**
     * Server keys play no part in equals or hashCode, so two instances with the same server PK but
     * different local ids are different.
     */
    private String serverPK;
    private Long serverId;
    /**
     * SampleRecordFactory sets a fresh random UUID string on each appointment it creates.
     */
    private String uuid;
    /**
     * The factory copies in the sampler's and office's server PKs only when a sampler or office is
     * known, so either can stay null.
     */
    private String samplerPK;
    private String officePK;
    /**
     * The setter stores the reference given, so later edits to that PatientBeans show here.
     */
    private PatientBeans patient;
    /**
     * The factory sets this to the moment a new appointment is built.
     */
    private Date date;
    private Date dateSample;
    private Date dateValidation;
    private Section section;
    private Status status;
    private PrintStatus printStatus;
    /**
     * When true, SampleRecord.canBeRemove refuses to remove any analysis.
     */
    private boolean over;
    private boolean error;
    private String errorMessage;
    private String appointmentPlace;
    private Long modeId;
    private Long preRequestId;
    private Long fastStatusId;
    /**
     * Set to CatalogDao.UNFASTING on an appointment that the factory creates after withInfPatDrv.
     */
    private Long foodConsumptionId;
    private String qrcodeOrigin;
    private CityDoctorBeans referringDoctor;
    private String referringDoctorName;
    private String referringDoctorFirstName;
    /**
     * Each list field starts as an empty ArrayList and has no setter. Its getter returns the field
     * itself, so callers change it in place.
     */
    private List<AppointmentPrescriptionBeans> prescriptionList = new ArrayList<>();
    private List<PrescriptionBeans> otherPrescriptions = new ArrayList<>();
    /**
     * SampleRecord looks entries up by their analysis PK; SampleRecordFactory clears and refills
     * the list when tests are given.
     */
    private List<AnalysisBeans> analysisList = new ArrayList<>();
    /**
     * SampleRecord searches this list by analysis id and by dmdiv id, and SampleRecordFactory
     * searches it by product external PK.
     */
    private List<DmdivResultBeans> dmdivResultList = new ArrayList<>();
    private List<AppointmentAttachmentBeans> attachmentList = new ArrayList<>();
    /**
     * SampleRecord.getBarCode returns the first entry whose type PK equals the barcode type's
     * server PK, so it never returns a second barcode of the same type.
     */
    private List<BarCodeBeans> barcodeList = new ArrayList<>();
    private String transmissionModeResultPK;
    private Long transmissionResultEstablishmentId;
    private String laboratoryCarePK;
    private String collectorPK;
    private String emergencyTransmissionPK;
    private String emergencyTransmission;
    private Long welnolinId;
    private Long patientModeId;
    private Long covidHouseTypologyId;
    private Long covidFirstSymptomOnsetId;
    private Long healthProfessionnalId;
    private Long covidContactId;
    private Long covidCountryId;
    private Long covidForeignCountryId;
    private String covidTemporaryZipCode;
    private Long covidTemporaryDepartmentId;
    private Long covidTemporaryCountryId;
    private String covidScreeningCampaignNumber;
    private String serialPhone;
    private String smartphoneVersionCreate;
    private String smartphoneVersionModify;
    private String wsVersionCreate;
    private String wsVersionModify;

    public int getId() {
        return id;
    }

    public String getServerPK() {
        return serverPK;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setSamplerPK(String samplerPK) {
        this.samplerPK = samplerPK;
    }

    public String getOfficePK() {
        return officePK;
    }

    public void setOfficePK(String officePK) {
        this.officePK = officePK;
    }

    public PatientBeans getPatient() {
        return patient;
    }

    public void setPatient(PatientBeans patient) {
        this.patient = patient;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDateSample() {
        return dateSample;
    }

    public void setDateSample(Date dateSample) {
        this.dateSample = dateSample;
    }

    public Date getDateValidation() {
        return dateValidation;
    }

    public void setDateValidation(Date dateValidation) {
        this.dateValidation = dateValidation;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public PrintStatus getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(PrintStatus printStatus) {
        this.printStatus = printStatus;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getAppointmentPlace() {
        return appointmentPlace;
    }

    public Long getModeId() {
        return modeId;
    }

    public Long getPreRequestId() {
        return preRequestId;
    }

    public Long getFastStatusId() {
        return fastStatusId;
    }

    public Long getFoodConsumptionId() {
        return foodConsumptionId;
    }

    public void setFoodConsumptionId(Long foodConsumptionId) {
        this.foodConsumptionId = foodConsumptionId;
    }

    public String getQrcodeOrigin() {
        return qrcodeOrigin;
    }

    public void setQrcodeOrigin(String qrcodeOrigin) {
        this.qrcodeOrigin = qrcodeOrigin;
    }

    public CityDoctorBeans getReferringDoctor() {
        return referringDoctor;
    }

    public void setReferringDoctor(CityDoctorBeans referringDoctor) {
        this.referringDoctor = referringDoctor;
    }

    public String getReferringDoctorName() {
        return referringDoctorName;
    }

    public void setReferringDoctorName(String referringDoctorName) {
        this.referringDoctorName = referringDoctorName;
    }

    public String getReferringDoctorFirstName() {
        return referringDoctorFirstName;
    }

    public void setReferringDoctorFirstName(String referringDoctorFirstName) {
        this.referringDoctorFirstName = referringDoctorFirstName;
    }

    public List<AppointmentPrescriptionBeans> getPrescriptionList() {
        return prescriptionList;
    }

    public List<PrescriptionBeans> getOtherPrescriptions() {
        return otherPrescriptions;
    }

    public List<AnalysisBeans> getAnalysisList() {
        return analysisList;
    }

    public List<DmdivResultBeans> getDmdivResultList() {
        return dmdivResultList;
    }

    public List<AppointmentAttachmentBeans> getAttachmentList() {
        return attachmentList;
    }

    public List<BarCodeBeans> getBarcodeList() {
        return barcodeList;
    }

    public String getTransmissionModeResultPK() {
        return transmissionModeResultPK;
    }

    public void setTransmissionModeResultPK(String transmissionModeResultPK) {
        this.transmissionModeResultPK = transmissionModeResultPK;
    }

    public Long getTransmissionResultEstablishmentId() {
        return transmissionResultEstablishmentId;
    }

    public void setTransmissionResultEstablishmentId(Long transmissionResultEstablishmentId) {
        this.transmissionResultEstablishmentId = transmissionResultEstablishmentId;
    }

    public String getLaboratoryCarePK() {
        return laboratoryCarePK;
    }

    public void setLaboratoryCarePK(String laboratoryCarePK) {
        this.laboratoryCarePK = laboratoryCarePK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK(String collectorPK) {
        this.collectorPK = collectorPK;
    }

    public String getEmergencyTransmissionPK() {
        return emergencyTransmissionPK;
    }

    public void setEmergencyTransmissionPK(String emergencyTransmissionPK) {
        this.emergencyTransmissionPK = emergencyTransmissionPK;
    }

    public String getEmergencyTransmission() {
        return emergencyTransmission;
    }

    public void setEmergencyTransmission(String emergencyTransmission) {
        this.emergencyTransmission = emergencyTransmission;
    }

    public void setWelnolinId(Long welnolinId) {
        this.welnolinId = welnolinId;
    }

    public Long getPatientModeId() {
        return patientModeId;
    }

    public void setPatientModeId(Long patientModeId) {
        this.patientModeId = patientModeId;
    }

    public Long getCovidHouseTypologyId() {
        return covidHouseTypologyId;
    }

    public void setCovidHouseTypologyId(Long covidHouseTypologyId) {
        this.covidHouseTypologyId = covidHouseTypologyId;
    }

    public Long getCovidFirstSymptomOnsetId() {
        return covidFirstSymptomOnsetId;
    }

    public void setCovidFirstSymptomOnsetId(Long covidFirstSymptomOnsetId) {
        this.covidFirstSymptomOnsetId = covidFirstSymptomOnsetId;
    }

    public Long getHealthProfessionnalId() {
        return healthProfessionnalId;
    }

    public void setHealthProfessionnalId(Long healthProfessionnalId) {
        this.healthProfessionnalId = healthProfessionnalId;
    }

    public Long getCovidContactId() {
        return covidContactId;
    }

    public void setCovidContactId(Long covidContactId) {
        this.covidContactId = covidContactId;
    }

    public Long getCovidCountryId() {
        return covidCountryId;
    }

    public void setCovidCountryId(Long covidCountryId) {
        this.covidCountryId = covidCountryId;
    }

    public Long getCovidForeignCountryId() {
        return covidForeignCountryId;
    }

    public void setCovidForeignCountryId(Long covidForeignCountryId) {
        this.covidForeignCountryId = covidForeignCountryId;
    }

    public String getCovidTemporaryZipCode() {
        return covidTemporaryZipCode;
    }

    public void setCovidTemporaryZipCode(String covidTemporaryZipCode) {
        this.covidTemporaryZipCode = covidTemporaryZipCode;
    }

    public Long getCovidTemporaryDepartmentId() {
        return covidTemporaryDepartmentId;
    }

    public void setCovidTemporaryDepartmentId(Long covidTemporaryDepartmentId) {
        this.covidTemporaryDepartmentId = covidTemporaryDepartmentId;
    }

    public Long getCovidTemporaryCountryId() {
        return covidTemporaryCountryId;
    }

    public void setCovidTemporaryCountryId(Long covidTemporaryCountryId) {
        this.covidTemporaryCountryId = covidTemporaryCountryId;
    }

    public String getCovidScreeningCampaignNumber() {
        return covidScreeningCampaignNumber;
    }

    public void setCovidScreeningCampaignNumber(String covidScreeningCampaignNumber) {
        this.covidScreeningCampaignNumber = covidScreeningCampaignNumber;
    }

    public void setSerialPhone(String serialPhone) {
        this.serialPhone = serialPhone;
    }

    public void setSmartphoneVersionCreate(String smartphoneVersionCreate) {
        this.smartphoneVersionCreate = smartphoneVersionCreate;
    }

    public void setSmartphoneVersionModify(String smartphoneVersionModify) {
        this.smartphoneVersionModify = smartphoneVersionModify;
    }

    public void setWsVersionCreate(String wsVersionCreate) {
        this.wsVersionCreate = wsVersionCreate;
    }

    public void setWsVersionModify(String wsVersionModify) {
        this.wsVersionModify = wsVersionModify;
    }

    public enum Section {
        PRE_REQUEST, TODO_ESTABLISHMENT, TODO_SAMPLER, WAITING_SAMPLE, SAMPLE
    }

    public enum Status {
        /**
         * Separate from Section: an appointment carries one value of each, and the two are set
         * independently.
         */
        UNSYNCHRONIZED, SYNCHRONIZED, ERROR, TODO_SAMPLER, TODO_ESTABLISHMENT, COLLECTED
    }

    public enum PrintStatus {
        UNPRINTABLE, PRINTABLE, PRINTED
    }

    /**
     * Changing the id changes equals and hashCode, so an appointment already held in a hash set or
     * map cannot be found there after its id changes.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the local id as text, the key of AppointmentDaoImpl.find
     */
    public String getPK() {
        // For example, id 42 gives "42", and an unsaved appointment gives "0".
        return String.valueOf(id);
    }

    /**
     * @return the first prescription of the appointment, or null
     */
    public AppointmentPrescriptionBeans getMainPrescription() {
        // List order alone decides which prescription counts as main.
        return prescriptionList.isEmpty() ? null : prescriptionList.get(0);
    }

    public void removePrescription(PrescriptionBeans pPrescription) {
        // Removes every entry whose prescription equals the one given, not only the first, using
        // PrescriptionBeans.equals. An entry with a null prescription makes it throw
        // NullPointerException.
        prescriptionList.removeIf(appointmentPrescription -> appointmentPrescription.getPrescription().equals(pPrescription));
    }

    /**
     * Stored appointments are the same when their local ids are.
     */
    @Override
    public boolean equals(Object pObject) {
        // With id zero only the same instance is equal, so two unsaved appointments with identical
        // data stay distinct; when both ids are 7, all other fields may differ.
        return this == pObject || id != 0 && pObject instanceof AppointmentBeans && id == ((AppointmentBeans) pObject).id;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal appointments share an id, and every unsaved appointment hashes to
        // zero.
        return id;
    }

    @Override
    public String toString() {
        // Prints only id, server PK, section and status; the patient and the lists are left out.
        return "AppointmentBeans{id=" + id + ", serverPK=" + serverPK + ", section=" + section + ", status=" + status + "}";
    }
}
