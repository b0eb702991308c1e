package com.valdetra.hicar.util

import android.util.Log
import java.lang.reflect.Method

/**
 * Calls methods by name through reflection, for hidden platform classes such as
 * android.os.SystemProperties. A failed lookup or call is logged and gives null.
 */
object Reflection {
    private const val TAG = "Reflection"

    /** A static method of cls named method, chosen by name and argument count. */
    fun invoke(cls: String, method: String, vararg args: Any?): Any? {
        return try {
            val m: Method = Class.forName(cls).methods.first { it.name == method && it.parameterTypes.size == args.size }
            m.invoke(null, *args)
        } catch (e: Exception) {
            Log.e(TAG, "invoke $cls.$method: $e")
            null
        }
    }

    /** A method of cls without arguments, on target (null for a static one). */
    fun invokeObj(cls: String, target: Any?, method: String): Any? {
        return invokeObj(cls, target, method, arrayOf(), arrayOf())
    }

    fun invokeObj(cls: String, target: Any?, method: String, types: Array<Class<*>>, args: Array<Any>): Any? {
        return try {
            val m: Method = Class.forName(cls).getDeclaredMethod(method, *types)
            m.isAccessible = true
            m.invoke(target, *args)
        } catch (e: Exception) {
            Log.e(TAG, "invokeObj $cls.$method: $e")
            null
        }
    }
}
