/*
 * Helpers for blocking progress dialogs and a network check. displayProgressDialog returns the
 * shown dialog, which callers keep and later pass to dismissProgressDialog.
 */
package ksbm.com.mantra.Utils

import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager

class Util {

    companion object {
        //create and display a progress dialog
        fun displayProgressDialog(

            context: Context, msg: String
        ): ProgressDialog {
            val pDialog = ProgressDialog(context)
            pDialog.setMessage(msg)
            // Not cancelable, so back presses and outside taps do not close it; only
            // dismissProgressDialog does.
            pDialog.setCancelable(false)
            pDialog.show()
            return pDialog
        }

        //dismiss progress dialog
        fun dismissProgressDialog(pDialog: ProgressDialog?) {
            // A null or already hidden dialog is ignored.
            if (pDialog != null && pDialog.isShowing) {
                pDialog.dismiss()
            }
        }

        fun isInternetAvail(context: Context): Boolean {

            val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val netInfo = conMgr.allNetworkInfo
            var isWifi = false
            var isMobile = false
            // Checks every network, so a connected mobile link returns true even with Wi-Fi off;
            // connected networks of any other type never count.
            for (netI in netInfo) {
                if (netI.typeName.equals("WIFI", ignoreCase = true))
                    if (netI.isConnected)
                    // connected any network
                        isWifi = true
                if (netI.typeName.equals("MOBILE", ignoreCase = true))
                    if (netI.isConnected)
                    // connected any network
                        isMobile = true
            }
            return isWifi || isMobile

        }
    }
}
