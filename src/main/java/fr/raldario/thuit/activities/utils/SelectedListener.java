package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.view.View;

import fr.raldario.thuit.environment.Environment;

/**
 * A list row's tap and long press, given by its adapter's position.
 */
public interface SelectedListener {

    void onSelectedItem(Context context, Environment environment, View v, int position);

    /** Returns true when the long press was handled. */
    boolean onLongPressItem(Context context, Environment environment, View v, int position);
}
