package hicar.support.core.util

import com.valdetra.hicar.util.Utils

/**
 * System properties written by the boot receiver.
 */
object SystemUtils {
    fun setProperty(key: String, value: String) {
        Utils.writeSystemProperties(key, value)
    }
}
