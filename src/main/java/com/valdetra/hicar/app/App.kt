/*
 * Application built on LitePal's base class. On creation it stores itself as a static context and
 * sets up the crash handler with the application context.
 */
package com.valdetra.hicar.app

import android.annotation.SuppressLint
import android.content.Context

import com.valdetra.hicar.crash.CrashHandler

import org.litepal.LitePalApplication

class App : LitePalApplication() {

    override fun onCreate() {
        super.onCreate()
        context = this
        CrashHandler.getInstance(applicationContext)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set
    }
}
