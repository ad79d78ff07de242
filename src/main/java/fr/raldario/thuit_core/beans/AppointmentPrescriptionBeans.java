package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * A prescription used by an appointment.
 */
public class AppointmentPrescriptionBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private PrescriptionBeans prescription;

    public PrescriptionBeans getPrescription() {
        return prescription;
    }

    public AppointmentPrescriptionBeans() {
    }

    /**
     * The appointment holds this in its list; no link back is kept: nothing reads one, and it
     * would make the stored JSON loop.
     */
    public AppointmentPrescriptionBeans(AppointmentBeans pAppointment, PrescriptionBeans pPrescription) {
        this.prescription = pPrescription;
    }
}
