/*
 * Checks that setEnvIsDev flips MainApplication.isDevEnv and that logging through logWrapper
 * follows that flag. Debug and error lines written while it is true reach Logcat under their tag,
 * and a debug line written after it is set false does not. getLogWrapper must return the very same
 * shared logWrapper object.
 */
package com.pelmevan.splusrewards

import com.pelmevan.splusrewards.rn_module.RNHookModule
import com.pelmevan.splusrewards.util.getLogWrapper
import com.pelmevan.splusrewards.util.logWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RNHookModuleTest : AppHostTest() {
    @Test
    fun envFlagSwitchesTheLogWrapperBetweenLoggingAndSilence() {
        assertSame(logWrapper, getLogWrapper())

        module<RNHookModule>().setEnvIsDev(true)
        assertTrue(MainApplication.isDevEnv)
        logWrapper.d("EnvTest", "dev")
        getLogWrapper().e("EnvTest", "dev error", RuntimeException())

        module<RNHookModule>().setEnvIsDev(false)
        assertFalse(MainApplication.isDevEnv)
        logWrapper.d("EnvTest", "production")

        // Only the two dev-time messages are logged, in order; the production line is dropped.
        assertEquals(listOf("dev", "dev error"), ShadowLog.getLogsForTag("EnvTest").map { it.msg })
    }
}
