/*
 * Checks the boot receiver and AliveService by what they start. Each case reads the next service
 * start recorded by Robolectric and expects HiCarService, with a classname extra naming the
 * starter. The boot broadcast must also set three persist.sys.hicar system properties.
 * AliveService runs on its own looper, so its tests advance that looper by 50 ms, and destroying
 * the service must end that looper's thread.
 */
package com.valdetra.hicar.component

import android.content.Intent
import android.os.SystemProperties
import com.valdetra.hicar.util.HiCarService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BootAndKeepAliveTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun assertStartedBy(component: String) {
        // nextStartedService removes the start it returns, so each call sees the next one, or null
        // when none is left.
        val started = shadowOf(app).nextStartedService
        assertEquals(HiCarService::class.java.name, started.component!!.className)
        assertEquals(component, started.getStringExtra("classname"))
    }

    @Test
    fun bootBroadcastSetsHiCarPropertiesAndStartsService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The receiver's work runs only once the main looper is idled.
        shadowOf(app.mainLooper).idle()

        assertEquals("wlan0", SystemProperties.get("persist.sys.hicar.ap.interface"))
        assertEquals("1", SystemProperties.get("persist.sys.hicar.apsta.coexist"))
        assertEquals("true", SystemProperties.get("persist.sys.hicar.reuse.ap"))
        assertStartedBy("BootReceiver")
    }

    @Test
    fun aliveServiceStartedWithHicarStartStartsServiceAgain() {
        // startCommand delivers the hicarStart intent; the restart must happen within 50 ms of
        // that service's own looper time.
        val service = Robolectric.buildService(AliveService::class.java, Intent().putExtra("hicarStart", true))
            .create().startCommand(0, 1).get()
        shadowOf(service.looper).idleFor(Duration.ofMillis(50))

        assertStartedBy("AliveService")
    }

    @Test
    fun aliveServiceWithoutHicarStartStartsNothing() {
        val service = Robolectric.buildService(AliveService::class.java, Intent()).create().startCommand(0, 1).get()
        shadowOf(service.looper).idleFor(Duration.ofMillis(50))

        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun aliveServiceDestroyedEndsItsThread() {
        val service = Robolectric.buildService(AliveService::class.java).create().destroy().get()
        // join waits up to a second for the thread to finish before its state is checked.
        service.looper.thread.join(1000)

        assertFalse(service.looper.thread.isAlive)
    }
}
