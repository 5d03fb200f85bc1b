/*
 * Plays the queued mantra audio files in a bound service, repeating each one until its stored play
 * count reaches its target and then moving to the next incomplete row. playMusic loads the first
 * incomplete mantra from the database and prepares it asynchronously. onPrepared then starts it,
 * and onCompletion either loops the track after increasing playcount or marks the row complete and
 * calls playMusic again. When no incomplete row is left, all progress is reset and a RESET
 * broadcast is sent. pause saves the position that resume seeks back to, and callers reach these
 * methods through the binder.
 */
package ksbm.com.mantra.service

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import com.rentenia.preference.SharedPrefHelper
import ksbm.com.mantra.Utils.Const
import ksbm.com.mantra.db.Entity.MantraEntity
import ksbm.com.mantra.db.MantraDatabase

class MusicPlayerService : Service(), MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        return super.onStartCommand(intent, flags, startId)
    }
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the playback position saved by pause, in milliseconds. While it is still -1, resume
     * does nothing.
     */
    private var length = -1
    private var mantraEntity:MantraEntity?=null
    private val myBinder = MyLocalBinder()

    override fun onCompletion(mp: MediaPlayer?) {
        mediaPlayer=mp
        val mantraDao = MantraDatabase.getDataBase(this).mantraDao()
        var playtime=mantraDao.getMantraCount(mantraEntity!!.mantra_id)
        var currentcount=mantraDao.getcurrentCount(mantraEntity!!.mantra_id)
        // playcount counts finished repeats starting from 0. With mantra_play_time 3, the first
        // two completions raise it to 1 and then 2, and the third sees 2 == 3-1 and completes the
        // row.
        if(currentcount==playtime-1) {
            mantraDao.completeMatra(mantraEntity!!.mantra_id)
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
            // mediaPlayer is null at this point, so playMusic loads the next incomplete row
            // instead of resuming.
            playMusic()
        }
        else{
            currentcount++
            mantraDao.updateMatracount(mantraEntity!!.mantra_id,currentcount)
            mediaPlayer!!.seekTo(0)
            mediaPlayer!!.start()
        }

    }

    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer=mp
        mediaPlayer!!.start()
    }

    /**
     * Returning true marks the error as handled, so onCompletion is not called for it. A player in
     * its error state can be reset but not stopped; once released, the next play loads the mantra
     * anew.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        mp!!.reset()
        mp.release()
        mediaPlayer = null
        return true
    }

    override fun onBind(intent: Intent?): IBinder? {
        return myBinder
    }

    inner class MyLocalBinder : Binder() {
        fun getService():MusicPlayerService{
            return this@MusicPlayerService
        }
    }

    fun playMusic() {
        if(mediaPlayer == null)  {
            val mantraDao = MantraDatabase.getDataBase(this).mantraDao()
            mantraEntity = mantraDao.getMantra()
            if(mantraEntity!=null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer!!.setDataSource(mantraEntity!!.mantra_file)
                mediaPlayer!!.prepareAsync()
                mediaPlayer!!.setOnCompletionListener(this)
                mediaPlayer!!.setOnPreparedListener(this)
                mediaPlayer!!.setOnErrorListener(this)
            } else {
                // No incomplete row is left, so every row's complete and playcount are cleared and
                // the next call starts the list again.
                mantraDao.resetAllMantra()
                sendBroadcast(Intent("RESET"))
            }
        } else {
            // An existing player is resumed instead of reloaded, and it restarts only if pause has
            // saved a position.
            resume()
        }
    }

    fun stopMediaPlayrer() {

        // RESET is broadcast even when there is no player to release.
        sendBroadcast(Intent("RESET"))
        if(mediaPlayer!= null){
            if(mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    fun pause() {
        if(mediaPlayer!= null){
            if(mediaPlayer!!.isPlaying){
                mediaPlayer!!.pause()
                length = mediaPlayer!!.getCurrentPosition()
            }
        }
    }

    fun resume(){
        if(mediaPlayer!= null && length != -1) {

            mediaPlayer!!.seekTo(length)
            mediaPlayer!!.start()
        }
    }

    fun isMediaPlaying():Boolean{

        if(mediaPlayer!= null){
            if(mediaPlayer!!.isPlaying) return true
        }

        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        stopMediaPlayrer()
        // stopForeground is called only when the background-play preference is set.
        if(SharedPrefHelper.getInstance().get(Const.PREFS_PLAYINBACKGROUND, false)) {
            stopForeground(true)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }
}
