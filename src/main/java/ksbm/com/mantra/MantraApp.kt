package ksbm.com.mantra

import android.app.Application

import com.facebook.stetho.Stetho

class MantraApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must be set before anything reads getAppInstance.
        appAhm = this
        Stetho.initializeWithDefaults(this)
    }


    companion object {
        private lateinit var appAhm: MantraApp

        fun getAppInstance(): MantraApp? {
            // Reading this before onCreate throws instead of returning null.
            return appAhm
        }
    }

}
