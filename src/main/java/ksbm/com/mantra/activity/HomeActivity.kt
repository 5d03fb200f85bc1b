/*
 * Runs the main screen. The conch and bell buttons play short bundled sounds through a local
 * MediaPlayer, while play/pause and stop go to a bound MusicPlayerService. On creation the
 * activity reads the stored mantras from MantraDatabase. If none are stored, it disables play and
 * downloads the list, which replaces the stored rows and fills the spinner with titles. The
 * service is started if it is not running and is then bound. The binder callback syncs the play
 * icon and, depending on a saved preference, either posts a background notification or drops
 * foreground state. onDestroy undoes the binding, the receiver, any pending request and the effect
 * player, and may also stop the service.
 */
package ksbm.com.mantra.activity

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.os.SystemClock
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner

import com.rentenia.preference.SharedPrefHelper

import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import ksbm.com.mantra.R
import ksbm.com.mantra.Utils.Const
import ksbm.com.mantra.Utils.Util
import ksbm.com.mantra.Utils.getBackgroundNotification
import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.db.MantraDatabase
import ksbm.com.mantra.model.GetMantra
import ksbm.com.mantra.retrofit2.ApiClient
import ksbm.com.mantra.retrofit2.ApiInterface
import ksbm.com.mantra.service.MusicPlayerService

class HomeActivity : AppCompatActivity(), View.OnClickListener {
    override fun onClick(v: View?) {
        // Clicks closer than Const.MIN_CLICK_INTERVAL to the last accepted one are dropped. With
        // lastClickTime 1000 and an interval of 1000, a click at 1500 is ignored, while one at
        // 2000 passes and becomes the new lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < Const.MIN_CLICK_INTERVAL) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        // The listeners set in onCreate always pass the clicked button here, so v!! holds for
        // them.
        when (v!!.id) {
            R.id.conch -> {
                // A sound that is still playing is stopped, and the previous player is released
                // before a new one is created, so a conch or bell tap cuts off the previous sound
                // instead of overlapping it.
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.release()
                }
                mediaPlayer = MediaPlayer.create(this@HomeActivity, R.raw.conch)
                mediaPlayer!!.start()
            }

            R.id.bell -> {
                if (mediaPlayer != null) {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.stop()
                    }
                    mediaPlayer!!.release()
                }
                mediaPlayer = MediaPlayer.create(this@HomeActivity, R.raw.bell)
                mediaPlayer!!.start()
            }

            // Play reaches the service only with network available and after onServiceConnected
            // has set isBound; before that, the tap does nothing. The icon shows the next action:
            // pause while playing, play while paused.
            R.id.play -> if (Util.isInternetAvail(this@HomeActivity)) {
                if (isBound) {
                    if (myService!!.isMediaPlaying()) {
                        findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.playbutton)
                        myService!!.pause()
                    } else {
                        findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.pausebutton)
                        myService!!.playMusic()
                    }
                }
            } else {
                // The Snackbar is kept in a field so its "Ok" action can dismiss the same
                // instance.
                snackbar = Snackbar.make(
                        findViewById<LinearLayout>(R.id.linearLayout),
                        getString(R.string.alert_noconnection), Snackbar.LENGTH_LONG
                ).setAction("Ok", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        snackbar!!.dismiss()
                    }
                })
                snackbar!!.show()

            }

            // Stop is forwarded only when bound. This branch does not change the play icon itself.
            R.id.Stop ->
                if (isBound) {
                    myService!!.stopMediaPlayrer()
                }
        }
    }
    /**
     * Player for the conch and bell effects, separate from the service's playback.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Assigned in onServiceConnected from the binder and null until then, so the !! uses rely on
     * isBound or on an earlier connection.
     */
    var myService: MusicPlayerService? = null
    /**
     * Set to true in onServiceConnected and to false in onServiceDisconnected. It guards calls
     * into myService.
     */
    var isBound = false

    var snackbar: Snackbar? = null
    /**
     * Subscription from loadMantra. It is disposed in onDestroy so that a late response does not
     * reach a destroyed activity.
     */
    private var disposable: Disposable? = null

    /**
     * elapsedRealtime of the last accepted click. Starting at 0 lets the first click through once
     * uptime exceeds the interval.
     */
    private var lastClickTime: Long = 0
    /**
     * Shown in onSubscribe and dismissed in both onSuccess and onError.
     */
    private var progressDialog: ProgressDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.conch).setOnClickListener(this)
        findViewById<ImageButton>(R.id.bell).setOnClickListener(this)
        findViewById<ImageButton>(R.id.play).setOnClickListener(this)
        findViewById<ImageButton>(R.id.Stop).setOnClickListener(this)
        // Play is enabled only when mantras are already stored. An empty list starts a first
        // download with refresh=false, because nothing is playing yet. A null list falls to the
        // else branch and enables play.
        val list = MantraDatabase.getDataBase(this).mantraDao().getAllMantra()
        if (list != null && list.size <= 0) {
            findViewById<ImageButton>(R.id.play).isEnabled = false
            if (Util.isInternetAvail(this@HomeActivity)) {
                loadMantra(false)
            } else {
                snackbar = Snackbar.make(
                        findViewById<LinearLayout>(R.id.linearLayout),
                        getString(R.string.alert_noconnection), Snackbar.LENGTH_LONG
                ).setAction("Ok", object : View.OnClickListener {
                    override fun onClick(view: View) {
                        snackbar!!.dismiss()
                    }
                })
                snackbar!!.show()
            }
        } else {
            findViewById<ImageButton>(R.id.play).isEnabled = true
            bindSpinner()
        }
        // Starting the service before binding keeps it alive after unbind. When it is already
        // running, binding alone attaches to that instance. Both paths use BIND_AUTO_CREATE.
        val intent = Intent(this@HomeActivity, MusicPlayerService::class.java)
        if (!isServiceRunning(MusicPlayerService::class.java)) {
            startService(intent)
            bindService(intent, myConnection, Context.BIND_AUTO_CREATE)
        } else {
            bindService(intent, myConnection, Context.BIND_AUTO_CREATE)
        }
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(broadCastReceiver, IntentFilter("RESET"))
    }

    override fun onResume() {
        super.onResume()
        // On each return to the screen, foreground state follows the current preference, which
        // SettingActivity may have changed. This is skipped before the service connects, because
        // onServiceConnected applies the same rule.
        if (myService != null) {
            if (SharedPrefHelper.getInstance()[Const.PREFS_PLAYINBACKGROUND, false]) {
                getBackgroundNotification(applicationContext, myService).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                myService!!.stopForeground(true)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle action bar item clicks here.
        when (item!!.itemId) {
            // A refresh passes refresh=true, so current playback stops once the new list is
            // stored.
            R.id.action_refresh -> {
                if (Util.isInternetAvail(this@HomeActivity)) {
                    loadMantra(true)
                } else {
                    snackbar = Snackbar.make(
                            findViewById<LinearLayout>(R.id.linearLayout),
                            getString(R.string.alert_noconnection), Snackbar.LENGTH_LONG
                    ).setAction("Ok", object : View.OnClickListener {
                        override fun onClick(view: View) {
                            snackbar!!.dismiss()
                        }
                    })
                    snackbar!!.show()
                }
            }

            // Opening settings also stops playback. myService!! here assumes the service has
            // connected.
            R.id.action_setting -> {
                startActivity(Intent(this@HomeActivity, SettingActivity::class.java))
                myService!!.stopMediaPlayrer()
            }

            // These items are accepted but trigger no action here.
            R.id.action_our_apps, R.id.action_share_app, R.id.action_help, R.id.action_rate_it,
            R.id.action_disclaimer, R.id.action_language -> {
            }
        }
        // Every item still goes to super, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills spinnerBG with titles from the database. A null or empty title list leaves the current
     * adapter as it is.
     */
    private fun bindSpinner() {
        val aInfoNameList = MantraDatabase.getDataBase(this).mantraDao().getAllTitle()
        if (aInfoNameList != null && aInfoNameList.size > 0) {
            val dataAdapter = ArrayAdapter(this@HomeActivity, R.layout.spinner_item, aInfoNameList)
            //dropdown layout style
            dataAdapter.setDropDownViewResource(R.layout.spinner_item)
            findViewById<Spinner>(R.id.spinnerBG).adapter = dataAdapter
        }
    }

    /**
     * Runs the request on the io scheduler and delivers the result on the main thread, where the
     * views and the dialog are touched.
     */
    private fun loadMantra(refresh: Boolean) {
        val apiService = ApiClient.getClient().create(ApiInterface::class.java)
        val call = apiService.get_mantra("YOUR_API_KEY", "no-cache")
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleObserver<GetMantra> {
                    // The progress dialog appears as soon as the subscription starts, before any
                    // response arrives.
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                        progressDialog = Util.displayProgressDialog(
                                this@HomeActivity,
                                "Please wait"
                        )
                    }

                    override fun onSuccess(myresponse: GetMantra) {
                        Util.dismissProgressDialog(progressDialog)
                        val jsonArray = myresponse.response
                        // An empty response list leaves the database and the UI as they were.
                        if (jsonArray!!.size > 0) {
                            val mantraEntityList: MutableList<MantraEntity> = ArrayList()
                            for (mantraInfo in jsonArray) {
                                // Play time and position arrive as strings and are parsed to Int.
                                // A non-numeric value throws NumberFormatException inside
                                // onSuccess.
                                mantraEntityList.add(
                                        MantraEntity(mantraInfo.mantraId,
                                                mantraInfo.title,
                                                mantraInfo.mantraFile,
                                                Integer.parseInt(
                                                        mantraInfo.mantraPlayTime
                                                ),
                                                Integer.parseInt(
                                                        mantraInfo.position
                                                ),
                                                mantraInfo.status
                                        )
                                )
                            }
                            // All rows are deleted before the insert, so the table holds exactly
                            // the latest server list rather than a merge with old entries.
                            MantraDatabase.getDataBase(this@HomeActivity).mantraDao()
                                    .deleteAll()
                            MantraDatabase.getDataBase(this@HomeActivity).mantraDao()
                                    .insertAll(mantraEntityList)
                            // The list is re-read from the database, so the play button reflects
                            // what was actually stored.
                            val list = MantraDatabase.getDataBase(
                                    this@HomeActivity
                            ).mantraDao().getAllMantra()
                            // Only a user refresh stops playback. The first load into an empty
                            // database leaves the service alone.
                            if (refresh) {
                                if (isBound) myService!!.stopMediaPlayrer()
                            }
                            if (list != null && list.size <= 0) {
                                findViewById<ImageButton>(R.id.play).isEnabled = false
                            } else {
                                findViewById<ImageButton>(R.id.play).isEnabled = true
                                bindSpinner()
                            }
                        }
                    }

                    // A failure closes the dialog and shows the error, and the play button keeps
                    // the state onCreate gave it.
                    override fun onError(e: Throwable) {
                        Util.dismissProgressDialog(progressDialog)
                        Snackbar.make(findViewById<LinearLayout>(R.id.linearLayout), e.toString(), Snackbar.LENGTH_LONG).show()
                    }
                })
    }

    private val myConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast requires the bound service to return MusicPlayerService.MyLocalBinder.
            val binder = service as MusicPlayerService.MyLocalBinder
            myService = binder.getService()
            // The icon is synced to the service's real state, since playback may have continued
            // while the activity was gone.
            if (myService!!.isMediaPlaying()) findViewById<ImageButton>(
                    R.id.play
            ).setImageResource(
                    R.drawable.pausebutton
            ) else findViewById<ImageButton>(R.id.play).setImageResource(R.drawable.playbutton)
            isBound = true
            // This repeats the background-notification rule from onResume. On first start,
            // onResume runs before the binding completes, so it skips the rule and this callback
            // applies it.
            if (myService != null) {
                if (SharedPrefHelper.getInstance()[Const.PREFS_PLAYINBACKGROUND, false]) {
                    getBackgroundNotification(applicationContext, myService).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR
                    )
                } else {
                    myService!!.stopForeground(true)
                }
            }
        }

        // Android calls this only when the service connection is lost unexpectedly, not on
        // unbindService. myService keeps its last reference.
        override fun onServiceDisconnected(name: ComponentName) {
            isBound = false
        }
    }
    /**
     * Resets the play icon when a "RESET" action is broadcast. Other actions are ignored.
     */
    val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "RESET" -> findViewById<ImageButton>(R.id.play).setImageResource(
                        R.drawable.playbutton
                )
            }
        }
    }

    /**
     * Scans the services reported by ActivityManager for a matching class name. Int.MAX_VALUE
     * places no limit on how many services are returned.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (serviceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == serviceInfo.service.className) {
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // If unbindService throws IllegalArgumentException, the catch also skips the stopService
        // step.
        try {
            unbindService(myConnection)
            // With background play enabled, the service keeps running after the activity is gone.
            // Otherwise it is stopped here.
            if (!SharedPrefHelper.getInstance()[Const.PREFS_PLAYINBACKGROUND, false]) {
                stopService(Intent(this@HomeActivity, MusicPlayerService::class.java))
            }
        } catch (e: IllegalArgumentException) {
            Log.w("MainActivity", "Error Unbinding Service.")
        }
        unregisterReceiver(broadCastReceiver)
        // Cancels an in-flight loadMantra so its callbacks do not touch the views of the destroyed
        // activity.
        if (disposable != null) disposable!!.dispose()
        if (mediaPlayer != null) mediaPlayer!!.release()
    }
}
