package fr.raldario.slc_med_core.util;

import fr.raldario.slc_med_core.beans.PatientBeans;

/**
 * Postal addresses of patients.
 */
public final class GeocodingUtils {

    private GeocodingUtils() {
    }

    /**
     * @return the patient's address lines, then post code and city, joined by ", "; empty when none
     */
    public static String getAddress(PatientBeans pPatient) {
        StringBuilder address = new StringBuilder();
        String town = ((pPatient.getPostCodeNumber() != null ? pPatient.getPostCodeNumber() : "") + " "
                + (pPatient.getCity() != null ? pPatient.getCity() : "")).trim();
        for (String part : new String[]{pPatient.getAdr1(), pPatient.getAdr2(), town}) {
            if (part != null && !part.trim().isEmpty()) {
                address.append(address.length() > 0 ? ", " : "").append(part.trim());
            }
        }
        return address.toString();
    }
}
