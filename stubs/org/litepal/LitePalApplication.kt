// Stand-in for LitePal's org.litepal.LitePalApplication (LitePal is served by no registry):
// an Application that keeps itself as the context the LitePal stand-in opens its database with.
package org.litepal

import android.app.Application
import android.content.Context

open class LitePalApplication : Application() {

    init {
        context = this
    }

    companion object {
        @JvmStatic
        lateinit var context: Context
            private set
    }
}
