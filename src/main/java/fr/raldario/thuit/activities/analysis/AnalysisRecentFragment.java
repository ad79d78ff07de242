/*
 * Lazily builds the adapter for the recent-analysis page from the current sample's appointment. On
 * the first call it also loads the sampler's past appointments through the local appointment DAO
 * and hands them to the adapter. Later calls return the cached adapter.
 */
package fr.raldario.thuit.activities.analysis;

import android.widget.Toast;

import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.RecentBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.util.List;

public class AnalysisRecentFragment
        extends AnalysisFragment {
    private static final String TAG = "fr.raldario";

    private RecentBioAnalysisAdapter mAdapter;
    private List<AppointmentBeans> mPastAppointments;

    @Override
    public RecentBioAnalysisAdapter getAdapter() {
        if (mAdapter == null) {
            AppointmentBeans appointmentBeans = mSampleRecord.getAppointment();
            this.mAdapter = new RecentBioAnalysisAdapter(getActivity(), this.mEnvironment, appointmentBeans);
            if (mPastAppointments == null) {
                try {
                    AppointmentDaoImpl appointmentDao = new AppointmentDaoImpl(getActivity());
                    // Asks findLast for the sampler's past appointments, keyed by the sampler's
                    // server PK, passing 3 as its count argument.
                    mPastAppointments = appointmentDao.findLast(mEnvironment, this.mEnvironment.getSampler().getServerPK(), 3);
                } catch (DaoException e) {
                    // On failure the toast is shown and mPastAppointments stays null, so null is
                    // passed to setPastAppointments. Because the adapter is then cached, later
                    // calls never retry the load.
                    Toast.makeText(getActivity(), R.string.analysis_pager_error_load_analysis, Toast.LENGTH_SHORT).show();
                }
            }
            mAdapter.setPastAppointments(this.mPastAppointments);
        }
        return mAdapter;
    }
}
