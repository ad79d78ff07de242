/*
 * Base FragmentActivity that keeps an Environment in step with ThuitApplication: it restores it
 * from saved state and pushes it to the application, or else reads the application's on first
 * creation. The Environment is saved again in onSaveInstanceState, and a result for request code
 * 27 triggers a re-read from the application.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

public abstract class ThuitFragmentActivity extends FragmentActivity {

    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragmentActivity.environment";
    protected Environment mEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // Setting the restored value on the application keeps both holders on the same
            // Environment after recreation.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 27:
                mEnvironment = ((ThuitApplication) getApplication()).getEnvironment();
                break;
        }
    }
}
