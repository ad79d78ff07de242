/*
 * Shows the full catalogue of biology analyses for the laboratory and sampler as the selectable
 * list of AnalysisFragment, with a search field in the menu that filters it. The catalogue is
 * loaded from the local SQL DAO the first time the adapter is asked for. A DAO error is reported
 * to Crashlytics and yields an empty list.
 */
package fr.raldario.thuit.activities.analysis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.LexiqueBioAnalysisAdapter;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.Collections;
import java.util.List;

public class AnalysisLexiqueFragment extends AnalysisFragment {
    private static final String TAG = "fr.raldario";

    /**
     * Separate from the base class's private field, which receives this same instance when the
     * view is built.
     */
    private LexiqueBioAnalysisAdapter mAdapter;
    /**
     * Loaded once and reused if the adapter is rebuilt.
     */
    private List<BiologyAnalysisBeans> mBiologies;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Needed so onCreateOptionsMenu is called and the search field appears.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_analysis_lexique, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        ((SearchView) searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, because the list is already filtered on every
                // keystroke.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mAdapter.getFilter().filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public LexiqueBioAnalysisAdapter getAdapter() {
        // The first call comes from the base onCreateView, after mSampleRecord has been set, so
        // the appointment is available here.
        if (mAdapter == null) {
            AppointmentBeans appointment = mSampleRecord.getAppointment();
            mAdapter = new LexiqueBioAnalysisAdapter(getActivity(), mEnvironment, appointment);

            if (mBiologies == null) {
                try {
                    Long platformPK;
                    // The sampler's phone sample tube picks the platform key passed to the query:
                    // -337 for the Greiner tube, -336 for any other.
                    if (CatalogDao.PHONE_SAMPLE_TUBE_GREINER.equals(mEnvironment.getSampler().getPhoneSamplePK())) {
                        platformPK = -337L;
                    } else {
                        platformPK = -336L;
                    }
                    mBiologies = new BiologyAnalysisDaoImpl(getActivity()).findByPlatform(mEnvironment, mEnvironment.getLaboratoryPerformerPK(), platformPK);
                } catch (DaoException ex) {
                    // On failure the list shows no analyses instead of the screen failing.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    mBiologies = Collections.emptyList();
                }
            }
            mAdapter.setAnalysis(mBiologies);
        }
        return mAdapter;
    }

}
