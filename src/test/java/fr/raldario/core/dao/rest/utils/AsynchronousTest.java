/*
 * Tests check that Asynchronous sends each outcome of doIt to one matching hook: success, a hook
 * for each session or network exception, or onFailExecute. Task writes the name of the hook that
 * ran into mHook. run executes the task, waits for it, and idles the main looper so the queued
 * hooks run before mHook is read. With hooks off, Task defers to the base class, whose defaults
 * are expected to end in onFailExecute.
 */
package fr.raldario.core.dao.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.ResourceAccessException;

import fr.raldario.core.dao.utils.DaoException;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousTest {

    /**
     * Throws the given exception from doIt, or answers "done"; records which hook ran.
     */
    private static class Task extends Asynchronous<Void, Void, String> {
        private final RuntimeException mThrown;
        /**
         * When true, each special hook records its own name. When false, it calls the base
         * implementation.
         */
        private final boolean mHooks;
        /**
         * Written by whichever hook runs and read by run once the main looper is idle. It stays
         * null if no hook ran.
         */
        String mHook;

        Task(RuntimeException pThrown, boolean pHooks) {
            super(RuntimeEnvironment.getApplication());
            mThrown = pThrown;
            mHooks = pHooks;
        }

        @Override
        protected String doIt(Void... pVoids) {
            if (mThrown != null) {
                throw mThrown;
            }
            return "done";
        }

        @Override
        protected void onSuccessExecute(String pResult) {
            mHook = "success " + pResult;
        }

        @Override
        protected void onFailExecute(Exception pException) {
            mHook = "fail " + pException.getClass().getSimpleName();
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            if (mHooks) mHook = "login"; else super.onLoginFailExecute(pException);
        }

        @Override
        protected void onUpdateException(UpdateException pException) {
            if (mHooks) mHook = "update"; else super.onUpdateException(pException);
        }

        @Override
        protected void onResetException(ResetException pException) {
            if (mHooks) mHook = "reset"; else super.onResetException(pException);
        }

        @Override
        protected void onDisableException(DisableException pException) {
            if (mHooks) mHook = "disable"; else super.onDisableException(pException);
        }

        @Override
        protected void onResourceAccessException(ResourceAccessException pException) {
            if (mHooks) mHook = "network"; else super.onResourceAccessException(pException);
        }
    }

    private static String run(RuntimeException pThrown, boolean pHooks) throws Exception {
        Task task = new Task(pThrown, pHooks);
        task.execute();
        // Blocks until doIt has finished. The tests expect this to return normally even when doIt
        // throws, so the exception reaches a hook instead of the caller.
        task.get();
        // Runs the hooks queued on the Robolectric main looper, without which mHook would still be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return task.mHook;
    }

    @Test
    public void eachOutcomeGoesToItsHook() throws Exception {
        assertEquals("success done", run(null, true));
        assertEquals("login", run(new LoginException("401"), true));
        assertEquals("update", run(new UpdateException("426"), true));
        assertEquals("reset", run(new ResetException("410"), true));
        assertEquals("disable", run(new DisableException("403"), true));
        assertEquals("network", run(new ResourceAccessException("down"), true));
        // DaoException has no hook of its own, so it falls through to onFailExecute, which records
        // the simple class name.
        assertEquals("fail DaoException", run(new DaoException("bad"), true));
    }

    @Test
    public void sessionAndNetworkHooksDefaultToFail() throws Exception {
        // The base hooks pass the original exception on, so onFailExecute still reports
        // LoginException rather than a wrapper.
        assertEquals("fail LoginException", run(new LoginException("401"), false));
        assertEquals("fail DisableException", run(new DisableException("403"), false));
        assertEquals("fail ResourceAccessException", run(new ResourceAccessException("down"), false));
    }
}
