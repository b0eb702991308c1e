package com.valdetra.media.companion.utils

import android.util.Log

/**
 * The log the presenter and the other version's classes write to.
 */
object HiLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
