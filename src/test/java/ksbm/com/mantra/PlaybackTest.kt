/*
 * Robolectric tests of playback through HomeActivity and MusicPlayerService. Most start from two
 * stored mantras and a shadow player whose clips last a chosen time, tap buttons via Device.tap,
 * and advance the main looper clock to let clips end. They check the counts and order kept in the
 * database, the play icon, pause, stop, errors, sound effects, settings, background mode and
 * dropped quick taps.
 */
package ksbm.com.mantra

import android.media.MediaPlayer
import android.view.View
import android.widget.Switch
import com.rentenia.preference.SharedPrefHelper
import ksbm.com.mantra.Utils.Const
import ksbm.com.mantra.activity.HomeActivity
import ksbm.com.mantra.activity.SettingActivity
import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.service.MusicPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /** Two mantras: Om to be played twice, then Gayatri once; each play lasts mediaMillis. */
    private fun start(mediaMillis: Int = 60_000): Pair<HomeActivity, MusicPlayerService> {
        // Reset comes first: it clears database and preferences and sets the clip length the
        // shadow player reports.
        Device.reset(mediaMillis = mediaMillis)
        // Stored with Gayatri first, so the play order seen must come from position, 1 before 2.
        Device.store(MantraEntity("m2", "Gayatri", "http://localhost/gayatri.wav", 1, 2, "1"),
                MantraEntity("m1", "Om", "http://localhost/om.wav", 2, 1, "1"))
        val (controller, service) = Device.launch()
        return Pair(controller.get(), service)
    }

    private fun playIcon(activity: HomeActivity) = Device.iconOf(activity, R.id.play)

    /**
     * These helpers read private fields by name, so renaming one fails them only at run time.
     */
    private fun effect(activity: HomeActivity): MediaPlayer = ReflectionHelpers.getField(activity, "mediaPlayer")

    private fun player(service: MusicPlayerService): MediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer")

    @Test
    fun playsEachMantraItsPlayTimesInOrderThenResets() {
        val (activity, service) = start(mediaMillis = 100)
        Device.tap(activity, R.id.play)
        assertTrue(service.isMediaPlaying())
        assertEquals(R.drawable.pausebutton, playIcon(activity))

        // With 100 ms clips, 110 ms passes the end of the first Om play: its current count becomes
        // 1 and Om, needing 2, stays listed.
        Device.idleFor(110)
        assertEquals(1, Device.dao.getcurrentCount("m1"))
        assertEquals(listOf("m1", "m2"), Device.dao.getAllMantra().map { it.mantra_id })

        // The second Om play meets its play time of 2, so Om leaves getAllMantra and Gayatri
        // starts without a tap.
        Device.idleFor(110)
        assertEquals(listOf("m2"), Device.dao.getAllMantra().map { it.mantra_id })
        assertTrue(service.isMediaPlaying())
        assertEquals(R.drawable.pausebutton, playIcon(activity))

        // Gayatri's one play ends the list: playback stops, the icon returns to play and both rows
        // come back with playcount 0.
        Device.idleFor(110)
        assertFalse(service.isMediaPlaying())
        assertEquals(R.drawable.playbutton, playIcon(activity))
        val rows = Device.dao.getAllMantra()
        assertEquals(listOf("m1", "m2"), rows.map { it.mantra_id })
        assertTrue(rows.all { it.playcount == 0 })
    }

    @Test
    fun pauseThenPlayResumesWhereItStopped() {
        val (activity, service) = start()
        Device.tap(activity, R.id.play)
        Device.tap(activity, R.id.play)
        assertFalse(service.isMediaPlaying())
        assertEquals(R.drawable.playbutton, playIcon(activity))
        val player = player(service)
        val pausedAt = player.currentPosition
        // Each tap first advances the clock 1001 ms, so the clip has run at least that long before
        // the pause.
        assertTrue(pausedAt >= 1000)

        Device.tap(activity, R.id.play)
        assertTrue(service.isMediaPlaying())
        assertEquals(R.drawable.pausebutton, playIcon(activity))
        // A position not below pausedAt shows play went on from the pause point, not from the
        // start.
        assertTrue(player.currentPosition >= pausedAt)
    }

    @Test
    fun playWithoutNetworkShowsTheSnackbar() {
        val (activity, service) = start()
        Device.network(false)
        Device.tap(activity, R.id.play)

        assertFalse(service.isMediaPlaying())
        Device.assertNoConnectionSnackbar(activity)
    }

    @Test
    fun stopStopsPlaybackAndResetsTheIcon() {
        val (activity, service) = start()
        Device.tap(activity, R.id.play)
        Device.tap(activity, R.id.Stop)

        assertFalse(service.isMediaPlaying())
        assertEquals(R.drawable.playbutton, playIcon(activity))
    }

    @Test
    fun stopWhilePreparingReleasesThePlayerAndNothingStarts() {
        val (activity, service) = start()
        // A 5 000 ms preparation delay: Stop's own 1001 ms wait still falls inside it, so Stop
        // reaches a preparing player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 5_000) }
        Device.tap(activity, R.id.play)
        val player = player(service)
        Device.tap(activity, R.id.Stop)
        // Running past the delay shows the finished preparation starts nothing; END means the
        // player was released.
        Device.idleFor(5_000)

        assertFalse(service.isMediaPlaying())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun playAfterAPlaybackErrorLoadsTheMantraAgain() {
        val (activity, service) = start()
        Device.tap(activity, R.id.play)
        val player = player(service)
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertFalse(service.isMediaPlaying())

        // Play works again after the error, so the failed player does not block the next start.
        Device.tap(activity, R.id.play)
        assertTrue(service.isMediaPlaying())
    }

    @Test
    fun conchAndBellPlayTheirSoundsAndASecondTapStartsAnew() {
        val (activity, _) = start()
        Device.tap(activity, R.id.conch)
        val conch = effect(activity)
        assertEquals(R.raw.conch, shadowOf(conch).sourceResId)
        assertTrue(conch.isPlaying)

        Device.tap(activity, R.id.bell)
        val bell = effect(activity)
        assertEquals(R.raw.bell, shadowOf(bell).sourceResId)
        assertTrue(bell.isPlaying)
        // Starting bell released the conch player, and the field now holds a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(conch).state)
    }

    @Test
    fun settingsOpenSettingActivityAndStopPlayback() {
        val (activity, service) = start()
        Device.tap(activity, R.id.play)
        shadowOf(activity).clickMenuItem(R.id.action_setting)

        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(service.isMediaPlaying())

        // Robolectric only records the intent above, so the settings screen is built separately.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = settings.findViewById<Switch>(R.id.playInBackground)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(SharedPrefHelper.getInstance()[Const.PREFS_PLAYINBACKGROUND, false])
        // A fresh instance shows the saved value, so the choice outlives the activity.
        assertTrue(Robolectric.buildActivity(SettingActivity::class.java).setup().get()
                .findViewById<Switch>(R.id.playInBackground).isChecked)
    }

    @Test
    fun backgroundPlayFollowsThePreference() {
        Device.reset()
        SharedPrefHelper.getInstance().save(Const.PREFS_PLAYINBACKGROUND, true)
        val (controller, service) = Device.launch()
        Device.idleUntil { shadowOf(service).lastForegroundNotification != null }
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        assertEquals(Device.app.getString(R.string.app_name), notification.contentTitle)
        assertEquals("Your App also run in Background", notification.contentText)
        assertEquals(HomeActivity::class.java.name, shadowOf(shadowOf(service).lastForegroundNotification
                .contentIntent).savedIntent.component!!.className)

        SharedPrefHelper.getInstance().save(Const.PREFS_PLAYINBACKGROUND, false)
        // Pausing and resuming makes the activity act on the preference again; with it now false
        // the service leaves the foreground.
        controller.pause().resume()
        assertTrue(shadowOf(service).isForegroundStopped)
        // With the preference false, destroying the activity also stops the service.
        controller.pause().stop().destroy()
        assertEquals(MusicPlayerService::class.java.name, shadowOf(Device.app).nextStoppedService.component!!.className)
    }

    @Test
    fun backgroundPlayKeepsTheServiceAfterHomeActivityIsGone() {
        Device.reset()
        val (controller, service) = Device.launch()
        SharedPrefHelper.getInstance().save(Const.PREFS_PLAYINBACKGROUND, true)
        controller.pause().resume()
        Device.idleUntil { shadowOf(service).lastForegroundNotification != null }
        controller.pause().stop().destroy()
        // With the preference true at destruction, no stop request is sent and the service keeps
        // running.
        assertNull(shadowOf(Device.app).nextStoppedService)
    }

    @Test
    fun playWhenAllAreCompleteResetsAndBroadcasts() {
        Device.reset()
        Device.store(MantraEntity("m1", "Om", "http://localhost/om.wav", 2, 1, "1"))
        Device.dao.completeMatra("m1")
        // Built without an activity so playMusic runs with every mantra already complete.
        val service = Robolectric.buildService(MusicPlayerService::class.java).create().get()
        service.playMusic()

        assertFalse(service.isMediaPlaying())
        assertEquals(listOf("m1"), Device.dao.getAllMantra().map { it.mantra_id })
        // Nothing plays; the completed mantra is listed again and a RESET broadcast was the last
        // one sent.
        assertEquals("RESET", shadowOf(Device.app).broadcastIntents.last().action)
    }

    @Test
    fun tapsCloserThanTheClickIntervalAreDropped() {
        val (activity, service) = start()
        Device.tap(activity, R.id.play)
        Device.idleFor(500)
        // The accepted tap was at T and the clock is now T+501, inside the interval, so this click
        // is dropped and play goes on.
        activity.findViewById<View>(R.id.play).performClick()
        assertTrue(service.isMediaPlaying())
        Device.idleFor(500)
        // At T+1001 the interval since the accepted tap has passed, the dropped click aside, so
        // this one pauses.
        activity.findViewById<View>(R.id.play).performClick()
        assertFalse(service.isMediaPlaying())
    }
}
