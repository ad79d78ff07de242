/*
 * Base fragment that keeps an Environment and syncs it with ThuitApplication. On recreation it
 * restores the Environment from saved state and pushes it to the application. On first creation it
 * prefers one passed in the arguments, otherwise the application's. onSaveInstanceState writes it
 * back for the next recreation.
 */
package fr.raldario.thuit.activities.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.environment.Environment;

public abstract class ThuitFragment extends Fragment {

    /**
     * Used both as the saved-state key and as the argument key read in onCreate.
     */
    private static final String EXTRA_ENVIRONMENT = "fr.raldario.thuit.activities.utils.ThuitFragment.environment";
    protected Environment mEnvironment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getActivity() must be non-null here, which holds during onCreate when the fragment
            // is attached.
            mEnvironment = (Environment) savedInstanceState.getSerializable(EXTRA_ENVIRONMENT);
            ((ThuitApplication) getActivity().getApplication()).setEnvironment(mEnvironment);
        } else {
            // Reads the arguments on every first creation. An Environment passed there replaces
            // the application's one. If none is passed, or no arguments at all, the fragment uses
            // the application's Environment.
            if (getArguments() != null) {
                mEnvironment = (Environment) getArguments().getSerializable(EXTRA_ENVIRONMENT);
            }
            if(mEnvironment == null) {
                mEnvironment = ((ThuitApplication) getActivity().getApplication()).getEnvironment();
            } else {
                ((ThuitApplication) getActivity().getApplication()).setEnvironment(mEnvironment);
            }
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_ENVIRONMENT, mEnvironment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a result for request code 27 the fragment re-reads the application's
            // Environment; other codes leave it unchanged.
            case 27:
                mEnvironment = ((ThuitApplication) getActivity().getApplication()).getEnvironment();
                break;
        }
    }
}
