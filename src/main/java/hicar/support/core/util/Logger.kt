package hicar.support.core.util

import android.util.Log

/**
 * The log the keep-alive and boot components write to.
 */
object Logger {
    private const val TAG = "HiCar"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }
}
