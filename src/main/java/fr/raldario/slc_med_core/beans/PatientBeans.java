/*
 * Carries a patient between the server, the local database and the screens, filled from JSON
 * through its fields. Most identity and contact fields have setters, while serverPK, entityType,
 * insNir, deathday and dateO are only read here. id is a local number that PatientDaoImpl copies
 * from the patient it sends onto the bean the server returns. sync and referringDoctor can be set
 * but have no getter, so only the field-based JSON mapping reads them back.
 */
package fr.raldario.slc_med_core.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A patient. The IPE (external PK) is the laboratory's id of the patient; the birth date is kept
 * both parsed and as written (yyyyMMdd).
 */
public class PatientBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Local id, separate from serverPK; as an int it is 0 whenever neither the JSON nor setId
     * gives a value.
     */
    private int id;
    private String serverPK;
    /**
     * The IPE; PatientDaoImpl puts it in the request path for findByExternalPK and
     * saveByExternalPK.
     */
    private String externalPk;
    private Long entityType;
    private String name;
    private String firstName;
    private String birthName;
    private String birthFirstNameAll;
    private String sex;
    /**
     * birthday and birthdayString are independent fields with their own setters; setting one
     * leaves the other unchanged, so a caller that edits the date has to set both to keep them
     * matching.
     */
    private Date birthday;
    /**
     * The birth date as written, in the yyyyMMdd form from the class comment, unlike the parsed
     * birthday above.
     */
    private String birthdayString;
    private String birthPlace;
    private Date deathday;
    private Date dateO;
    private String socialSecurity;
    private String insNir;
    private String adr1;
    private String adr2;
    private String postCodeNumber;
    private String city;
    private String phone;
    private String portablePhone;
    private String mail;
    private CityDoctorBeans referringDoctor;
    /**
     * A primitive, so it reads false when the JSON has no value for it.
     */
    private boolean sync;

    public int getId() {
        return id;
    }

    public String getServerPK() {
        return serverPK;
    }

    public String getExternalPk() {
        return externalPk;
    }

    public void setExternalPk(String externalPk) {
        this.externalPk = externalPk;
    }

    public Long getEntityType() {
        return entityType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getBirthName() {
        return birthName;
    }

    public void setBirthName(String birthName) {
        this.birthName = birthName;
    }

    public String getBirthFirstNameAll() {
        return birthFirstNameAll;
    }

    public void setBirthFirstNameAll(String birthFirstNameAll) {
        this.birthFirstNameAll = birthFirstNameAll;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getBirthdayString() {
        return birthdayString;
    }

    public void setBirthdayString(String birthdayString) {
        this.birthdayString = birthdayString;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public Date getDeathday() {
        return deathday;
    }

    public Date getDateO() {
        return dateO;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public void setSocialSecurity(String socialSecurity) {
        this.socialSecurity = socialSecurity;
    }

    public String getInsNir() {
        return insNir;
    }

    public String getAdr1() {
        return adr1;
    }

    public void setAdr1(String adr1) {
        this.adr1 = adr1;
    }

    public String getAdr2() {
        return adr2;
    }

    public void setAdr2(String adr2) {
        this.adr2 = adr2;
    }

    public String getPostCodeNumber() {
        return postCodeNumber;
    }

    public void setPostCodeNumber(String postCodeNumber) {
        this.postCodeNumber = postCodeNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPortablePhone() {
        return portablePhone;
    }

    public void setPortablePhone(String portablePhone) {
        this.portablePhone = portablePhone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setReferringDoctor(CityDoctorBeans referringDoctor) {
        this.referringDoctor = referringDoctor;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    /**
     * PatientDaoImpl calls this on the bean the server returns after a save, so the result keeps
     * the caller's local id.
     */
    public void setId(int id) {
        this.id = id;
    }
}
