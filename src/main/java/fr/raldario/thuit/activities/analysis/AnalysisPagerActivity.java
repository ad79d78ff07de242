/*
 * Hosts the analysis fragments in a ViewPager with one action bar tab per page, around one
 * SampleRecord that it receives and finally returns. Tabs and pages are kept in step both ways.
 * Selecting a page pushes the activity's current record into that page's fragment, while fragments
 * hand their changes back through setSampleRecord. Back and home return the record as RESULT_OK.
 * On creation and on each swipe to refresh, BiologyAnalysisSync asks the server for the analysis
 * catalogue, and every outcome of that task stops the refresh indicator.
 */
package fr.raldario.thuit.activities.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.raldario.core.dao.rest.utils.DisableException;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.rest.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.activities.analysis.adapter.AnalysisPagerAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit.utils.PadAsyncTask;

import org.springframework.web.client.HttpStatusCodeException;

import pl.tajchert.nammu.PermissionCallback;

public class AnalysisPagerActivity extends ThuitActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "fr.raldario";

    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.analysis.AnalysisPagerActivity.record";

    protected SwipeRefreshLayout mSwipeRefresh;
    private ViewPager mViewPager;
    /**
     * The record returned to the caller; fragments replace it through setSampleRecord after each
     * change.
     */
    private SampleRecord mSampleRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_pager);

        Bundle bundle = getIntent().getExtras();
        // A saved state wins over the launching intent, so a recreated activity keeps the edits.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        mSampleRecord = (SampleRecord) bundle.getSerializable(EXTRA_RECORD);

        mSwipeRefresh = findViewById(R.id.analysis_refresh);
        mSwipeRefresh.setOnRefreshListener(this);

        mViewPager = findViewById(R.id.analysis_pager);
        // Page count and tab icons both come from this adapter, so tabs and pages match one to
        // one.
        final AnalysisPagerAdapter pagerAdapter = new AnalysisPagerAdapter(getSupportFragmentManager(), this, mEnvironment, mSampleRecord);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                // Tab to page; onPageSelected below does the reverse.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
        };

        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            actionBar.addTab(actionBar.newTab().setIcon(pagerAdapter.getPageIcon(i)).setTabListener(tabListener));
        }
        mViewPager.setAdapter(pagerAdapter);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                getSupportActionBar().setSelectedNavigationItem(position);
                mViewPager.setCurrentItem(position);

                // Finds the page's fragment by its "android:switcher:<pager id>:<position>" tag.
                // When no fragment carries that tag, the record is not pushed.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.analysis_pager + ":" + position);

                if (fragment != null) {
                    AnalysisFragment analysisFragment = (AnalysisFragment) fragment;
                    // Brings the fragment up to date with changes made on other tabs before its
                    // list is redrawn.
                    analysisFragment.mSampleRecord = mSampleRecord;
                    analysisFragment.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Refreshes the catalogue in the background as soon as the screen opens.
        new BiologyAnalysisSync(this, mEnvironment).execute();
    }

    /**
     * Builds the launch intent; the record travels serialized, so the activity works on its own
     * copy.
     */
    public static Intent newInstance(Context context, final SampleRecord sampleRecord) {
        Intent intent = new Intent(context, AnalysisPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, sampleRecord);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_analysis_pager, menu);

        // The call action is hidden when the environment has no emergency phone number.
        if (mEnvironment.getEmergencyPhone() == null) {
            menu.findItem(R.id.action_apps_call).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            returnAnalysis();
            return true;
        } else if (id == R.id.action_apps_call) {
            // Obtain the FirebaseAnalytics instance.
            final Bundle bundle = new Bundle();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Logs an "emergency_phone_call" analytics event with no parameters before the
            // permission check.
            mFirebaseAnalytics.logEvent("emergency_phone_call", bundle);

            // The call is placed only once the call permission is granted; a refusal shows a
            // message instead.
            PermissionRequest.checkCallPermission(AnalysisPagerActivity.this, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(String.format("tel:%s", mEnvironment.getEmergencyPhone())));
                    startActivity(callIntent);
                }

                @Override
                public void permissionRefused() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AnalysisPagerActivity.this);
                    builder.setMessage(getString(R.string.permission_error_phone))
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back and home both end here, so the caller receives RESULT_OK with the current record
        // either way.
        returnAnalysis();
    }

    @Override
    public void onRefresh() {
        new BiologyAnalysisSync(this, mEnvironment).execute();
    }

    private void returnAnalysis() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Expects a view whose tag holds a BiologyAnalysisBeans; any other tag fails the cast.
     */
    public void detailActivity(View view) {
        final BiologyAnalysisBeans bio = (BiologyAnalysisBeans) view.getTag();
        startActivity(AnalysisDetailActivity.newInstance(this, mEnvironment, bio));
    }

    public void setSampleRecord(SampleRecord sampleRecord) {
        mSampleRecord = sampleRecord;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_RECORD, mSampleRecord);
    }

    /**
     * Runs the REST find of biology analyses for the environment. Its context must be an
     * AnalysisPagerActivity, because every callback casts it to reach the refresh indicator.
     */
    static class BiologyAnalysisSync extends PadAsyncTask<Void, Void, Void> {

        BiologyAnalysisSync(Activity context, Environment environment) {
            super(context, environment);
        }

        @Override
        protected Void doIt(Void... params) throws DaoException, LoginException, UpdateException, ResetException {
            try {
                final BiologyAnalysisDaoImpl biologyAnalysisDao = new BiologyAnalysisDaoImpl(getContext());
                // Only the side effects of find matter here; its return value is not kept.
                biologyAnalysisDao.find(getEnvironment());
            } catch (HttpStatusCodeException hse) {
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void aVoid) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
        }

        @Override
        protected void onFailExecute(Exception throwable) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
        }

        /**
         * Stops the indicator first, then leaves the login, update, reset and disable handling to
         * the base task.
         */
        @Override
        protected void onLoginFailExecute(LoginException e) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
            super.onLoginFailExecute(e);
        }

        @Override
        protected void onUpdateException(UpdateException e) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
            super.onUpdateException(e);
        }

        @Override
        protected void onResetException(ResetException e) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
            super.onResetException(e);
        }

        @Override
        protected void onDisableException(DisableException e) {
            ((AnalysisPagerActivity) getContext()).mSwipeRefresh.setRefreshing(false);
            super.onDisableException(e);
        }
    }
}
