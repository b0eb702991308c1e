/*
 * Stateless helpers on a single object. They convert between Int values, bytes, hex strings and
 * JSON arrays, build and bounds-check arrays, read and write android.os.SystemProperties through
 * the Reflection helper, and pack or unpack bytes inside an Int. No method keeps state, so each
 * call is independent of the others.
 */
package com.valdetra.hicar.util

import org.json.JSONArray
import org.json.JSONException

object Utils {
    /**
     * Returns an all-zero array of the given length; a negative size fails when the IntArray is
     * created.
     */
    fun array(size: Int): IntArray {
        val values = IntArray(size)
        for (i in 0 until size) {
            values[i] = 0
        }
        return values
    }

    // 多个 Int 值转换成 byte 数组
    fun ints2Bytes(vararg ints: Int): ByteArray {
        val size = ints.size
        val bts = ByteArray(size)
        for (i in 0 until size) {
            bts[i] = (ints[i] and 0xFF).toByte()
        }
        return bts
    }

    // 多个 byte 值转换成 int 数组
    fun bytes2Ints(vararg bts: Byte): IntArray {
        val size = bts.size
        val ints = IntArray(size)
        for (i in 0 until size) {
            ints[i] = bts[i].toInt() and 0xFF
        }
        return ints
    }


    // 多个 Int 值转换成 16 进制字符串
    fun ints2Hex(vararg ints: Int): Array<String>? {
        val size = ints.size
        var ss: Array<String>? = null
        if (size > 0) {
            ss = Array(size) { "" }
            for (i in 0 until size) {
                val hex = Integer.toHexString(ints[i])
                ss[i] = hex.uppercase()
            }
        }
        return ss
    }

    // 整数数组 - 赋默认值
    fun ints(len: Int, def: Int): IntArray {
        // Rejects zero or negative lengths with IllegalArgumentException, unlike array(), which
        // accepts 0.
        if (len <= 0) {
            throw IllegalArgumentException("len of array is 0 or < 0!!")
        }
        val ints = IntArray(len)
        for (i in 0 until len) {
            ints[i] = def
        }
        return ints
    }

    // 数组转为JSONArray
    fun intArrayToJson(data: IntArray): JSONArray {
        // Fills by index, so position i of the result holds data[i]. If put throws JSONException,
        // the trace is printed and the array built so far is returned.
        var jsonArray = JSONArray()
        try {
            var size = data.size
            for (i in 0 until size) {
                jsonArray.put(i, data[i])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonArray
    }

    // 检查 Int 数组索引 是否可用
    fun checkIndex(ints: IntArray?, index: Int): Boolean {
        // True only for a non-null array with 0 <= index < size; the overloads below apply the
        // same rule to FloatArray and Array<T>.
        return ints != null && index >= 0 && ints.size > index
    }

    // 检查 float 数组索引 是否可用
    fun checkIndex(flts: FloatArray?, index: Int): Boolean {
        return flts != null && index >= 0 && flts.size > index
    }

    // 检查 T 数组索引 是否可用
    fun <T> checkIndex(array: Array<T>?, index: Int): Boolean {
        return array != null && index >= 0 && array.size > index
    }

    // 判空
    fun isEmptyStr(str : String?): Boolean {
        return str == null || str.isEmpty()
    }

    // 写值
    fun writeSystemProperties(key: String, value: String) {
        Reflection.invoke(
            "android.os.SystemProperties",
            "set",
            key,
            value
        )
    }

    // 获取值
    fun getPropForString(key: String, def: String): String {
        return Reflection.invoke(
            "android.os.SystemProperties",
            "get",
            key,
            def
        ) as String
    }

    // 获取值
    fun getPropForInt(key: String, def: Int): Int {
        // Passes the parameter types explicitly so the primitive int overload getInt(String, int)
        // is chosen, then converts whatever Number comes back to Int.
        val clsArr = arrayOf<Class<*>>(String::class.java, Int::class.javaPrimitiveType!!)
        return (Reflection.invokeObj(
            "android.os.SystemProperties",
            null,
            "getInt",
            clsArr,
            arrayOf<Any>(key, def)
        ) as Number).toInt()
    }

    // 获取值
    fun getPropForBoolean(key: String, def: Boolean): Boolean {
        // Same lookup as getPropForInt, with the primitive boolean parameter type for getBoolean.
        val clsArr = arrayOf<Class<*>>(String::class.java, Boolean::class.javaPrimitiveType!!)
        return Reflection.invokeObj(
            "android.os.SystemProperties",
            null,
            "getBoolean",
            clsArr,
            arrayOf<Any>(key, def)
        ) as Boolean
    }

    // 线程睡眠
    fun sleep(millis: Long) {
        // An interruption is printed and swallowed, so the caller continues as if the sleep had
        // ended early.
        try {
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    // 取指定位置的 byte 值
    fun byteIndex(src: Int, index: Int): Int {
        // The shift happens before the mask: byteIndex(0x12345678, 1) shifts right by 8 to
        // 0x123456 and keeps 0x56; index 0 is the lowest byte.
        return src shr index * 8 and 0x0FF
    }

    // 组合 byte
    fun make16Int(h: Int, l: Int): Int {
        // Infix operators evaluate left to right, so this is ((h and 0xFF) shl 8) or (l and 0xFF):
        // make16Int(0x12, 0x34) gives 0x1234.
        return h and 0x00FF shl 8 or (l and 0x00FF)
    }

    // 组合 byte
    fun make24Int(h: Int, m: Int, l: Int): Int {
        // Each step shifts the running value left by 8 and ORs in the next masked byte: (0x12,
        // 0x34, 0x56) gives 0x123456.
        return h and 0x00FF shl 8 or (m and 0x00FF) shl 8 or (l and 0x00FF)
    }

    // 组合 byte
    fun make32Int(hh: Int, h: Int, m: Int, l: Int): Int {
        // Same chaining with four bytes: (0x12, 0x34, 0x56, 0x78) gives 0x12345678, and an hh of
        // 0x80 or more sets the sign bit and yields a negative Int.
        return hh and 0x00FF shl 8 or (h and 0x00FF) shl 8 or (m and 0x00FF) shl 8 or (l and 0x00FF)
    }
}
