package fr.raldario.thuit_core.beans;

import java.io.Serializable;
import java.util.Date;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * An analysis asked for in an appointment.
 */
public class AnalysisBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String analysisPK;
    private BiologyAnalysisBeans analysis;
    private String comment;
    private Long rdvAssignId;
    private Date dateO;

    public String getAnalysisPK() {
        return analysisPK;
    }

    public void setAnalysisPK(String analysisPK) {
        this.analysisPK = analysisPK;
    }

    public BiologyAnalysisBeans getAnalysis() {
        return analysis;
    }

    public void setAnalysis(BiologyAnalysisBeans analysis) {
        this.analysis = analysis;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setRdvAssignId(Long rdvAssignId) {
        this.rdvAssignId = rdvAssignId;
    }

    public Date getDateO() {
        return dateO;
    }

    /**
     * The appointment holds this in its list; no link back is kept: nothing reads one, and it
     * would make the stored JSON loop.
     */
    public void setAppointment(AppointmentBeans pAppointment) {
    }
}
