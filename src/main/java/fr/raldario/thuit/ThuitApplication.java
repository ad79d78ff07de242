package fr.raldario.thuit;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import fr.raldario.thuit.environment.Environment;

/**
 * Holds the logged-in Environment for the activities, fragments and workers, and sets up what the
 * libraries need. WorkManager starts on demand with this configuration.
 */
public class ThuitApplication extends Application implements Configuration.Provider {

    private Environment mEnvironment;

    @Override
    public void onCreate() {
        super.onCreate();
        Environment.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Environment.VERSION_NAME = info.versionName;
            Environment.VERSION_CODE = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always there
        }
        Environment.VERSION_DISPLAY = Environment.VERSION_NAME + "." + Environment.VERSION_CODE;
        Environment.URL = getString(R.string.server_url);
        FirebaseApp.initializeApp(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(Environment environment) {
        this.mEnvironment = environment;
    }
}
