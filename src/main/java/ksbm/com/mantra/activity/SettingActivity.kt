/*
 * Mirrors the play-in-background preference in a Switch: onCreate loads the stored value, false
 * when none is saved, and each toggle saves the new state at once.
 */
package ksbm.com.mantra.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Switch

import com.rentenia.preference.SharedPrefHelper

import ksbm.com.mantra.R
import ksbm.com.mantra.Utils.Const

/**
 * Shows and saves the play-in-background preference that HomeActivity and the service read.
 */
class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        val playInBackground = findViewById<Switch>(R.id.playInBackground)
        // The state is set before the listener is attached, so this first load does not write the
        // preference back.
        playInBackground.isChecked = SharedPrefHelper.getInstance()[Const.PREFS_PLAYINBACKGROUND, false]
        playInBackground.setOnCheckedChangeListener { _, isChecked ->
            SharedPrefHelper.getInstance().save(Const.PREFS_PLAYINBACKGROUND, isChecked)
        }
    }
}
