package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * A patient read from the laboratory's patient QR code or barcode. Every field but the IPE may be
 * null; the birth date is kept both as read (yyyyMMdd) and parsed.
 */
public class RaldarioPatientParsedResult {
    private final String laboratory;
    private final String ipe;
    private final String name;
    private final String firstname;
    private final String birthname;
    private final String sex;
    private final String birthdayString;
    private final Date birthDate;

    public RaldarioPatientParsedResult(String laboratory, String ipe, String name, String firstname, String birthname,
                                       String sex, String birthdayString, Date birthDate) {
        this.laboratory = laboratory;
        this.ipe = ipe;
        this.name = name;
        this.firstname = firstname;
        this.birthname = birthname;
        this.sex = sex;
        this.birthdayString = birthdayString;
        this.birthDate = birthDate;
    }

    public String getLaboratory() {
        return laboratory;
    }

    public String getIpe() {
        return ipe;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getBirthname() {
        return birthname;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthdayString() {
        return birthdayString;
    }

    public Date getBirthDate() {
        return birthDate;
    }
}
