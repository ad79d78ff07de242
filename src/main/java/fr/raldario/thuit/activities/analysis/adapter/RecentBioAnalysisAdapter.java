/*
 * Flattens past appointments into two parallel lists, with one analysis per row and its
 * appointment at the same index, so getItem and the header methods read the same position. Headers
 * group rows by appointment. Each analysis not embedded in its appointment is looked up in the
 * local catalogue while setPastAppointments runs.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The analyses of the sampler's latest appointments, one section per appointment headed by its
 * sample date and patient.
 */
public class RecentBioAnalysisAdapter extends BioAnalysisAdapter {

    private final List<BiologyAnalysisBeans> mAnalysis = new ArrayList<>();
    /**
     * Parallel to mAnalysis: same size and same order.
     */
    private final List<AppointmentBeans> mSections = new ArrayList<>();

    public RecentBioAnalysisAdapter(Context context, Environment environment, AppointmentBeans appointment) {
        super(context, environment, appointment);
    }

    /**
     * Analyses no longer in the local catalogue are left out; null gives an empty list.
     */
    public void setPastAppointments(List<AppointmentBeans> pastAppointments) {
        mAnalysis.clear();
        mSections.clear();
        if (pastAppointments != null) {
            for (AppointmentBeans appointment : pastAppointments) {
                for (AnalysisBeans analysis : appointment.getAnalysisList()) {
                    BiologyAnalysisBeans bio = analysis.getAnalysis() != null ? analysis.getAnalysis()
                            : new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, analysis.getAnalysisPK());
                    if (bio != null) {
                        mAnalysis.add(bio);
                        // Added only together with the analysis, which keeps both lists aligned.
                        mSections.add(appointment);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mAnalysis.get(position);
    }

    @Override
    public int getItemCount() {
        return mAnalysis.size();
    }

    @Override
    public long getHeaderId(int position) {
        // indexOf returns the first row of the same appointment by equals, so rows of appointments
        // A, A, B get header ids 0, 0, 2. Rows of one appointment are consecutive, so each
        // appointment gets one header.
        return mSections.indexOf(mSections.get(position));
    }

    @Override
    protected String getHeaderLabel(int position) {
        AppointmentBeans appointment = mSections.get(position);
        // Short date and time in the device's default locale.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(appointment.getDateSample());
        // The patient name is appended only when a patient is attached, as in "date - name".
        return appointment.getPatient() != null ? date + " - " + appointment.getPatient().getName() : date;
    }
}
