package fr.raldario.slc_med_core.beans;

import java.io.Serializable;

/**
 * A doctor practising in town, who may refer a patient.
 */
public class CityDoctorBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private String name;
    private String firstName;

    public String getServerPK() {
        return serverPK;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }
}
