/*
 * Robolectric check of a launch with one mantra already stored: it is listed, play is enabled, the
 * options menu is built, the music service is started and the activity ends up bound.
 */
package ksbm.com.mantra

import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.service.MusicPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = Device.reset()

    @Test
    fun startsWithStoredMantraListedAndServiceBound() {
        Device.store(MantraEntity("m1", "Om", "http://localhost/om.wav", 3, 1, "1"))
        val (controller, service) = Device.launch()
        val activity = controller.get()

        // Each item reads title, " - ", the play count, then "- times": Om with count 3 gives "Om
        // - 3- times".
        assertEquals(listOf("Om - 3- times"), Device.spinnerItems(activity))
        assertTrue(activity.findViewById<android.view.View>(R.id.play).isEnabled)
        val menu = RoboMenu(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        assertEquals(8, menu.size())
        assertEquals(MusicPlayerService::class.java.name,
                shadowOf(Device.app).nextStartedService.component!!.className)
        // The very instance Device.launch built, whose binder was registered for bindService.
        assertSame(service, activity.myService)
        assertTrue(activity.isBound)
    }
}
