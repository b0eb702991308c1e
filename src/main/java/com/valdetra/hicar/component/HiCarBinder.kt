package com.valdetra.hicar.component

import android.os.Binder
import com.valdetra.hicar.util.HiCarService

/**
 * Binder giving access to the bound HiCarService.
 */
class HiCarBinder(private val service: HiCarService) : Binder() {
    /**
     * Lets a caller bound in the same process reach the service instance directly.
     */
    fun hiCarService(): HiCarService {
        return service
    }
}
