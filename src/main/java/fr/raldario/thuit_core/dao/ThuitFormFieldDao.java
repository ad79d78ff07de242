/*
 * Ids of the patient form's fields, as consecutive negative Longs from -70400 to -70412. Interface
 * fields are implicitly public static final, and being boxed they must be compared with equals.
 */
package fr.raldario.thuit_core.dao;

/**
 * Ids of the fields of the patient form ("-2"), keys of FormBeans.getField.
 */
public interface ThuitFormFieldDao {

    Long PATIENT_SEX = -70400L;
    Long PATIENT_NAME = -70401L;
    Long PATIENT_FIRSTNAME = -70402L;
    Long PATIENT_BIRTHNAME = -70403L;
    Long PATIENT_BIRTHPLACE = -70404L;
    Long PATIENT_BIRTH_FIRST_NAME_ALL = -70405L;
    Long PATIENT_BIRTHDATE = -70406L;
    Long PATIENT_SOCIAL_SECURITY = -70407L;
    Long PATIENT_ADDRESS_1 = -70408L;
    Long PATIENT_ADDRESS_2 = -70409L;
    Long PATIENT_POST_CODE = -70410L;
    Long PATIENT_MOBILE = -70411L;
    Long PATIENT_EMAIL = -70412L;
}
