package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: logs the sampler in. Started with reconnect=true (request 27) after a login
 * failure, it logs in again and returns.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String EXTRA_RECONNECT = "fr.raldario.thuit.activities.LoginActivity.reconnect";

    public static Intent newInstance(Context context, boolean reconnect) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_RECONNECT, reconnect);
        return intent;
    }
}
