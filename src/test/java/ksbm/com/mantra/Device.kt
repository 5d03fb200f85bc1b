package ksbm.com.mantra

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.rentenia.preference.SharedPrefHelper
import ksbm.com.mantra.activity.HomeActivity
import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.db.MantraDatabase
import ksbm.com.mantra.service.MusicPlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The device's part that Robolectric leaves to a test: a fresh database and preferences, a named
 * network, media that plays for a given time, the real service's binder for bindService, and
 * waiting on the main looper.
 */
object Device {
    val app: MantraApp get() = RuntimeEnvironment.getApplication() as MantraApp
    val dao get() = MantraDatabase.getDataBase(app).mantraDao()

    fun reset(mediaMillis: Int = 60_000) {
        ReflectionHelpers.setStaticField(MantraDatabase::class.java, "INSTANCE", null)
        SharedPrefHelper()
        network(true)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(mediaMillis, 0) }
    }

    fun network(connected: Boolean) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        manager.clearAllNetworks()
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)
        ReflectionHelpers.setField(info, "mTypeName", "WIFI")
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
    }

    fun store(vararg mantras: MantraEntity) = dao.insertAll(mantras.toList())

    /** Starts HomeActivity as the launcher does; returns it with the service it is bound to. */
    fun launch(): Pair<ActivityController<HomeActivity>, MusicPlayerService> {
        val service = Robolectric.buildService(MusicPlayerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MusicPlayerService::class.java), service.onBind(null))
        return Pair(Robolectric.buildActivity(HomeActivity::class.java).setup(), service)
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Taps a view once the click interval since the last accepted tap has passed. */
    fun tap(activity: HomeActivity, id: Int) {
        idleFor(1001)
        activity.findViewById<View>(id).performClick()
        idleFor(1)
    }

    /** The no-network Snackbar is on screen, and its "Ok" dismisses it. */
    fun assertNoConnectionSnackbar(activity: HomeActivity) {
        idleFor(1)
        val text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.alert_noconnection), text.text.toString())
        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        idleFor(1000)
        assertFalse(activity.snackbar!!.isShownOrQueued)
    }

    fun spinnerItems(activity: HomeActivity): List<Any?> {
        val adapter = activity.findViewById<Spinner>(R.id.spinnerBG).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) }
    }

    fun iconOf(activity: HomeActivity, id: Int) =
            shadowOf(activity.findViewById<ImageButton>(id).drawable).createdFromResId
}
