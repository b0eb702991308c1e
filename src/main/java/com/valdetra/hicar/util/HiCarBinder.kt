/*
 * Gives bound clients the HiCarService instance that created this binder.
 */
package com.valdetra.hicar.util

import android.os.Binder

class HiCarBinder(private val service: HiCarService) : Binder() {
    fun hiCarService(): HiCarService = service
}
