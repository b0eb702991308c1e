package com.valdetra.hicar.crash

import android.content.Context
import android.util.Log

/**
 * The process's uncaught-exception handler: logs the crash with the app's tag, then hands it on to
 * the handler that was in place before.
 */
class CrashHandler private constructor(private val context: Context) : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("HiCar", "Crash in ${context.packageName} on ${thread.name}", throwable)
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private var instance: CrashHandler? = null

        /** The first call installs the handler; later calls return it. */
        @Synchronized
        fun getInstance(context: Context): CrashHandler {
            return instance ?: CrashHandler(context).also {
                instance = it
                Thread.setDefaultUncaughtExceptionHandler(it)
            }
        }
    }
}
