/*
 * Base activity that keeps an Environment in step with the one held by ThuitApplication, records
 * in default shared preferences whether an activity is resumed, and listens for broadcasts.
 * onCreate takes the Environment from saved state and pushes it to the application, or else reads
 * the application's, and onSaveInstanceState writes it back out. onResume sets the foreground flag
 * and registers both receivers, and onPause clears the flag and unregisters only the connectivity
 * receiver. The environment-refresh receiver is unregistered in onDestroy instead, so it stays
 * registered while the activity is paused.
 */
package fr.raldario.thuit.activities.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;
import pl.tajchert.nammu.Nammu;

public abstract class ThuitActivity extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState stores mEnvironment and onCreate reads it back.
     */
    protected static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitActivity.environment";

    protected Environment mEnvironment;

    /**
     * Preference key shared by every subclass; since each activity writes true on resume and false
     * on pause, the stored value reflects whichever activity changed state last.
     */
    public static final String PREF_IS_IN_FORGROUND = "isInForeground";

    private TextView mOfflineView;

    /**
     * Registered for CONNECTIVITY_ACTION in onResume; it only logs the new state and does not show
     * or hide the offline banner.
     */
    private BroadcastReceiver connectivityStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                    CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network, so null counts as
            // disconnected.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Logger.log(LogLevel.DEBUG, context, mEnvironment, "Connected", getClass(), "onReceive");
            } else {
                Logger.log(LogLevel.DEBUG, context, mEnvironment, "Disconnected", getClass(), "onReceive");
            }

        }
    };

    /**
     * Fires on the "ENVIRONMENT_REFRESH" action and re-reads the application's Environment so this
     * activity drops any stale reference.
     */
    private BroadcastReceiver passwordChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring from the Bundle and pushing it to the application means the application
            // holds the same Environment the activity restored.
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication) getApplication()).setEnvironment(mEnvironment);
        } else {
            mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_IS_IN_FORGROUND, true);
        editor.apply();
        // Registering here and unregistering in onPause limits connectivity callbacks to the time
        // the activity is in the foreground.
        registerReceiver(connectivityStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(passwordChangeReceiver, new IntentFilter("ENVIRONMENT_REFRESH"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_IS_IN_FORGROUND, false);
        editor.apply();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the error is logged rather than crashing the pause.
        try {
            unregisterReceiver(connectivityStatusReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "ConnectivityStatusReceiver is not registered", getClass(), "onPause");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(passwordChangeReceiver);
        } catch (IllegalArgumentException e) {
            Logger.log(LogLevel.ERROR, this, mEnvironment, "passwordChangeReceiver is not registered", getClass(), "onPause");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 27 triggers a re-read of the application's Environment; every
            // other code is ignored here.
            case 27:
                mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to Nammu so permission callbacks requested through that library are
        // delivered.
        Nammu.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static boolean isInForeground(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag has never been written.
        return sharedPref.getBoolean(PREF_IS_IN_FORGROUND, false);
    }

    /**
     * Builds the red bottom banner once, then adds it to the content frame only when it has no
     * parent, so repeated calls never add it twice.
     */
    private void showOfflineView() {
        if(mOfflineView == null) {
            mOfflineView = new TextView(this);
            mOfflineView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            mOfflineView.setBackgroundColor(ContextCompat.getColor(this, R.color.holo_red_light));
            mOfflineView.setText(getString(R.string._error_offline, getString(R.string.app_name)));
            mOfflineView.setTextColor(this.getResources().getColor(R.color.white));
            mOfflineView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        if(mOfflineView.getParent() == null) {
            ViewGroup layout = findViewById(android.R.id.content);
            layout.addView(mOfflineView);
        }
    }

    /**
     * Safe to call before showOfflineView: with no banner or no parent nothing is removed.
     */
    private void hideOfflineView() {
        if(mOfflineView != null && mOfflineView.getParent() != null) {
            ViewGroup layout = findViewById(android.R.id.content);
            layout.removeView(mOfflineView);
        }
    }

}
