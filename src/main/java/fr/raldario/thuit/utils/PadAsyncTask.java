/*
 * Reacts to login failures in REST tasks by opening the login screen, with at most one opening at
 * a time across all tasks of this type. A static flag is set when the screen is launched. It is
 * cleared by a receiver that waits for an "ENVIRONMENT_REFRESH" broadcast. The receiver is
 * registered on the task's context before the launch and unregisters itself on the first
 * broadcast. Update and reset exceptions go straight to the parent handling.
 */
package fr.raldario.thuit.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.log.LogLevel;
import fr.raldario.core.log.Logger;
import fr.raldario.thuit.activities.LoginActivity;
import fr.raldario.thuit.environment.Environment;

/**
 * Classe qui gère les problèmes les plus courants pour les accès rest (login ...)
 */
public abstract class PadAsyncTask<Params, Progress, Result> extends Asynchronous<Params, Progress, Result> {
    /**
     * Shared by every instance, so while one task has the login screen open, login failures in any
     * other task start nothing; only the receiver clears it.
     */
    private static boolean mReconnecting;

    private Environment mEnvironment;

    public PadAsyncTask(Context context, Environment environment) {
        super(context);
        mEnvironment = environment;
    }

    public Environment getEnvironment() {
        return mEnvironment;
    }

    @Override
    protected void onLoginFailExecute(LoginException pLoginException) {
        if (!mReconnecting) {
            // The receiver is registered before the screen is launched, so a refresh broadcast
            // sent from the login screen is caught.
            getContext().registerReceiver(passwordChangeReceiver, new IntentFilter("ENVIRONMENT_REFRESH"));
            mReconnecting = true;
            Intent intent = LoginActivity.newInstance(getContext(), true);
            // From an Activity the screen starts for a result with request code 27; any other
            // context needs FLAG_ACTIVITY_NEW_TASK, since Android requires a new task to start an
            // activity outside an Activity.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(intent, 27);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    }

    @Override
    protected void onUpdateException(UpdateException pUpdateException) {
        super.onUpdateException(pUpdateException);
    }

    @Override
    protected void onResetException(ResetException pResetException) {
        super.onResetException(pResetException);
    }

    private BroadcastReceiver passwordChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent pIntent) {
            try {
                // The receiver unregisters itself so it fires once per login. If it is already
                // unregistered, the IllegalArgumentException is logged and not thrown, and the
                // flag is still cleared.
                getContext().unregisterReceiver(passwordChangeReceiver);
            } catch (IllegalArgumentException ile) {
                Logger.log(LogLevel.ERROR, context, mEnvironment, "passwordChangeReceiver is not registered", getClass(), "onReceive");
            }
            mReconnecting = false;
        }
    };
}
