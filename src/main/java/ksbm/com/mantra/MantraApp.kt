/*
 * Keeps a static reference to the running Application, set in onCreate, for code without a
 * Context, and starts Stetho.
 */
package ksbm.com.mantra

import android.app.Application

import com.facebook.stetho.Stetho

class MantraApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        Stetho.initializeWithDefaults(this)
    }


    companion object {
        private lateinit var appInstance: MantraApp

        fun getAppInstance(): MantraApp? {
            return appInstance
        }
    }

}
