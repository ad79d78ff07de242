/*
 * Checks how Idcheckio.activate answers: a bundled licence asset is refused as invalid, and an
 * absent one is reported as missing with the init status left FAILED. Each call blocks the test
 * while the main looper is polled for the callback.
 */
package com.welnolin.idcheckio.sdk

import android.app.Activity
import android.os.Looper
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioCallback
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The licence check stays in force: the licence-server stand-in refuses every activation. */
@RunWith(RobolectricTestRunner::class)
class IdcheckioActivateTest {

    private class Answer : IdcheckioCallback {
        /**
         * Null until onInitEnd runs; after that it holds the success flag and error of the last
         * call.
         */
        var result: Pair<Boolean, ErrorMsg?>? = null
        override fun onInitEnd(success: Boolean, error: ErrorMsg?) {
            result = success to error
        }
    }

    private fun activate(licence: String): Pair<Boolean, ErrorMsg?> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answer = Answer()
        Idcheckio.activate(licence, answer, activity)
        // The activation runs on its own thread and answers on the main thread.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            answer.result?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer from activate")
    }

    @Test
    fun licenceAssetIsRefusedByTheLicenceServer() {
        val (success, error) = activate("thuit_test_licence")
        assertFalse(success)
        assertEquals(IdcheckioError.INVALID_LICENSE_FILE, error?.type)
    }

    @Test
    fun missingLicenceAssetIsReported() {
        val (success, error) = activate("absent.AXT")
        assertFalse(success)
        assertEquals(IdcheckioError.MISSING_LICENSE_FILE, error?.type)
        // The message names the asset exactly as it was passed.
        assertEquals("Failed to open licence file : absent.AXT", error?.message)
        // Read from Idcheckio itself rather than from the callback.
        assertEquals(InitStatus.FAILED, Idcheckio.initStatus)
    }
}
