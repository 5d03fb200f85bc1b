/*
 * Holds app-wide constants: a click interval in milliseconds and preference names.
 */
package ksbm.com.mantra.Utils

class Const {
    companion object {
        var MIN_CLICK_INTERVAL: Long = 1000 //in millis
            private set

        val PREFS_NAME = "Mantra"
        val PREFS_PLAYINBACKGROUND = "PLAYINBACKGROUND"
    }
}
