package fr.raldario.core.dao.rest.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.springframework.web.client.ResourceAccessException;

import fr.raldario.core.dao.utils.DaoException;

/**
 * A background task whose outcome comes back on the main thread: doIt runs in the background,
 * then onSuccessExecute gets its result, or the exception it threw goes to its hook. The session
 * exceptions and network failures have their own hooks, which by default hand the exception to
 * onFailExecute.
 */
public abstract class Asynchronous<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<Context> mContext;

    private Exception mException;

    public Asynchronous(Context pContext) {
        mContext = new WeakReference<>(pContext);
    }

    /**
     * @return the context given at creation, or null once it is gone
     */
    public Context getContext() {
        return mContext.get();
    }

    protected abstract Result doIt(Params... pParams) throws DaoException, LoginException, UpdateException, ResetException;

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... pParams) {
        try {
            return doIt(pParams);
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result pResult) {
        if (mException == null) {
            onSuccessExecute(pResult);
        } else if (mException instanceof LoginException) {
            onLoginFailExecute((LoginException) mException);
        } else if (mException instanceof UpdateException) {
            onUpdateException((UpdateException) mException);
        } else if (mException instanceof ResetException) {
            onResetException((ResetException) mException);
        } else if (mException instanceof DisableException) {
            onDisableException((DisableException) mException);
        } else if (mException instanceof ResourceAccessException) {
            onResourceAccessException((ResourceAccessException) mException);
        } else {
            onFailExecute(mException);
        }
    }

    protected void onSuccessExecute(Result pResult) {
    }

    protected void onFailExecute(Exception pException) {
        Log.e(getClass().getSimpleName(), "Task failed", pException);
    }

    protected void onLoginFailExecute(LoginException pLoginException) {
        onFailExecute(pLoginException);
    }

    protected void onUpdateException(UpdateException pUpdateException) {
        onFailExecute(pUpdateException);
    }

    protected void onResetException(ResetException pResetException) {
        onFailExecute(pResetException);
    }

    protected void onDisableException(DisableException pDisableException) {
        onFailExecute(pDisableException);
    }

    protected void onResourceAccessException(ResourceAccessException pResourceAccessException) {
        onFailExecute(pResourceAccessException);
    }
}
