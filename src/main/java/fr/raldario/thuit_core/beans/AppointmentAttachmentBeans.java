package fr.raldario.thuit_core.beans;

import java.io.Serializable;

import fr.raldario.core.beans.FactBeans;

/**
 * A document attached to an appointment.
 */
public class AppointmentAttachmentBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private FactBeans fact;

    public FactBeans getFact() {
        return fact;
    }

    public void setFact(FactBeans fact) {
        this.fact = fact;
    }

    /**
     * The appointment holds this in its list; no link back is kept: nothing reads one, and it
     * would make the stored JSON loop.
     */
    public void setAppointment(AppointmentBeans pAppointment) {
    }
}
