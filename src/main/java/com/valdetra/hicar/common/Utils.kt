/*
 * Shared helpers for several jobs: converting among int arrays, bytes, hex strings and JSON;
 * packing and unpacking bytes in an Int; formatting MAC strings; reading and writing system
 * properties through reflection; and querying the activity, USB and Bluetooth services. The
 * methods are independent of one another. The only state is the vendorIDs list used by
 * checkUsbDevice.
 */
package com.valdetra.hicar.common

import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.text.TextUtils
import com.valdetra.media.companion.utils.HiLog
import com.valdetra.hicar.util.Reflection
import org.json.JSONArray
import org.json.JSONException
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date

object Utils {

    /**
     * Returns a zero-filled array of the given size. A negative size throws
     * NegativeArraySizeException.
     */
    fun array(size: Int): IntArray {
        val data = IntArray(size)
        for (i in 0 until size) {
            data[i] = 0
        }
        return data
    }

    /**
     * Keeps only the low 8 bits of each value, so 0x1FF becomes byte -1 and 256 becomes 0.
     */
    fun ints2Bytes(vararg ints: Int): ByteArray {
        val size = ints.size
        val bytes = ByteArray(size)
        for (i in 0 until size) {
            bytes[i] = (ints[i] and 0xFF).toByte()
        }
        return bytes
    }

    /**
     * Masks with 0xFF to read each byte as unsigned, so byte -1 becomes 255. This reverses
     * ints2Bytes for values 0 to 255.
     */
    fun bytes2Ints(vararg bts: Byte): IntArray {
        val size = bts.size
        val ints = IntArray(size)
        for (i in 0 until size) {
            ints[i] = bts[i].toInt() and 0xFF
        }
        return ints
    }

    /**
     * Returns null, not an empty array, when called with no values. Negative numbers appear in
     * two's complement, so -1 gives FFFFFFFF. No leading zeros are added, so 10 gives A.
     */
    fun ints2Hex(vararg ints: Int): Array<String>? {
        val size = ints.size
        var strs: Array<String>? = null
        if (size > 0) {
            strs = Array(size) { "" }
            for (i in 0 until size) {
                strs[i] = Integer.toHexString(ints[i]).uppercase()
            }
        }
        return strs
    }

    /**
     * Unlike array, rejects a length of zero or less with IllegalArgumentException, and fills with
     * def instead of zero.
     */
    fun ints(len: Int, def: Int): IntArray {
        if (len <= 0) throw IllegalArgumentException("len of array is 0 or < 0!!")
        val ret = IntArray(len)
        for (i in ret.indices) {
            ret[i] = def
        }
        return ret
    }

    /**
     * Puts each value at its matching index. A JSONException is printed, and the array built so
     * far is returned.
     */
    fun intArrayToJson(data: IntArray): JSONArray {
        val jsonArray = JSONArray()
        try {
            for (i in data.indices) {
                jsonArray.put(i, data[i])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonArray
    }

    /**
     * True only for a non-null array with 0 <= index < size, so element index can then be read
     * without an exception.
     */
    fun checkIndex(ints: IntArray?, index: Int): Boolean {
        return !(ints == null || index < 0 || ints.size <= index)
    }

    fun checkIndex(flts: FloatArray?, index: Int): Boolean {
        return !(flts == null || index < 0 || flts.size <= index)
    }

    fun <T> checkIndex(array: Array<T>?, index: Int): Boolean {
        return !(array == null || index < 0 || array.size <= index)
    }

    /**
     * Reads only array[0]; an empty array throws. A string without a colon gets one before every
     * even position after the first, so A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6. A string
     * containing any colon is returned unchanged.
     */
    fun checkMacAddr(array: Array<String>): String {
        var ret = ""
        HiLog.d("Utils ", "checkMacAddr msg.array:" + array[0])
        if (!array[0].contains(":")) {
            val macStr = array[0]
            for (i in 0 until macStr.length) {
                if (ret.length > 0 && i % 2 == 0) {
                    ret = "$ret:"
                }
                ret = ret + macStr[i]
            }
        } else {
            ret = array[0]
        }
        return ret
    }

    /**
     * 值是否是空
     */
    fun isEmptyStr(str: String?): Boolean {
        // A string of only whitespace is not treated as empty.
        return str == null || str.length == 0
    }

    /**
     * 通用写入系统属性
     */
    fun writeSystemProperties(key: String, value: String) {
        // Calls android.os.SystemProperties.set through reflection and ignores its result.
        Reflection.invoke("android.os.SystemProperties", "set", key, value)
    }

    /**
     * The result is cast to String, so a null or non-String return from the reflective call
     * throws.
     */
    fun getPropForString(key: String, def: String): String {
        return Reflection.invoke(
                "android.os.SystemProperties", "get", key, def) as String
    }

    /**
     * Parameter types are given explicitly as String and primitive int, matching getInt(String,
     * int). The returned Number is then narrowed with toInt.
     */
    fun getPropForInt(key: String, def: Int): Int {
        val ret = Reflection.invokeObj("android.os.SystemProperties", null,
                "getInt", arrayOf<Class<*>>(String::class.java, Int::class.javaPrimitiveType!!),
                arrayOf<Any>(key, def)) as Number
        return ret.toInt()
    }

    fun getPropForBoolean(key: String, def: Boolean): Boolean {
        // Parameter types are given explicitly as String and primitive boolean, matching
        // getBoolean(String, boolean).
        return Reflection.invokeObj("android.os.SystemProperties", null,
                "getBoolean", arrayOf<Class<*>>(String::class.java, Boolean::class.javaPrimitiveType!!),
                arrayOf<Any>(key, def)) as Boolean
    }

    /**
     * sleep 毫秒
     */
    fun sleep(millis: Long) {
        try {
            // An interrupt ends the sleep early and is only printed. Thread.sleep has already
            // cleared the interrupt flag by then, so callers cannot see it.
            Thread.sleep(millis)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * 获取PNG的byte
     */
    fun getPngBytes(pictureFilePath: String): ByteArray? {
        try {
            // Decodes the file to a bitmap and re-encodes it as PNG, so non-PNG input is
            // converted; use closes the stream after decoding. Any failure, including a file that
            // cannot be decoded, returns null.
            val fis = FileInputStream(pictureFilePath)
            val baos = ByteArrayOutputStream()
            val fBitmap = fis.use { BitmapFactory.decodeStream(it) }
            fBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            return baos.toByteArray()
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * True only when a running process named exactly like the package has foreground importance. A
     * null process list gives false.
     */
    fun topApp(context: Context): Boolean {
        val am = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pkgName = context.packageName
        val list = am.runningAppProcesses ?: return false
        for (info in list) {
            if (info.processName == pkgName && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true
            }
        }
        return false
    }

    /**
     * 判断服务是否正在运行
     */
    fun isServiceRun(context: Context, classname: String): Boolean {
        // Compares against each running service's fully qualified class name, and keeps scanning
        // the whole list even after a match.
        var isRun = false
        HiLog.d("Utils ", "isServiceRun")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val serviceList = activityManager.getRunningServices(Integer.MAX_VALUE)
        for (i in serviceList.indices) {
            if (classname == serviceList[i].service.className) {
                HiLog.d("Utils ", "isServiceRun className:" + serviceList[i].service.className)
                isRun = true
            }
        }
        return isRun
    }

    /**
     * 查找厂商ID在vendorIDs中的USB设备
     */
    fun checkUsbDevice(context: Context): UsbDevice? {
        // Returns the first attached device whose vendor ID is in vendorIDs, taken in the map's
        // iteration order. Returns null if there is no match or no device list.
        val usbMgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbMgr.deviceList
        if (deviceList == null) {
            return null
        } else {
            for ((_, value) in deviceList) {
                if(vendorIDs.contains(value.vendorId)){
                    return value
                }
            }
        }
        return null
    }


    /**
     * Vendor IDs that checkUsbDevice accepts.
     */
    private val vendorIDs = intArrayOf(4817, 13213)

    fun timeStamp2DateStr(): String {
        val date = Date()
        // Creates a new formatter on each call and formats the current time in the default locale
        // and time zone.
        val ft = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return ft.format(date)
    }

    fun timeStamp2DateStr(timeStamp: Long): String {
        // Treats timeStamp as milliseconds since the epoch and uses the same pattern as the
        // no-argument version.
        val date = Date(timeStamp)
        val ft = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return ft.format(date)
    }

    fun getBtMac(): String {
        // Prefers the address stored in the persist.blinkbt.addr property, adding colons the same
        // way as checkMacAddr when it has none. Otherwise it falls back to the adapter's own
        // address, or returns an empty string if that is empty. In both branches the adapter is
        // switched on if it is off.
        var mac = ""
        val btAdapter = BluetoothAdapter.getDefaultAdapter()
        val blinkMac =  getPropForString("persist.blinkbt.addr", "")
        HiLog.d("Utils ", "Utils btAdapter.address:" + (btAdapter.address))
        HiLog.d("Utils ", "Utils persist.blinkbt.addr:" + blinkMac)
        if (!TextUtils.isEmpty(blinkMac)) {
            if (!btAdapter.isEnabled) {
                btAdapter.enable()
            }
            if (blinkMac.contains(":")) {
               return blinkMac
            } else {
                for (i in 0 until blinkMac.length) {
                    if (mac.length > 0 && i % 2 == 0) {
                        mac = "$mac:"
                    }
                    mac = mac + blinkMac[i]
                }
            }
        } else {
            val btAdapter1 = BluetoothAdapter.getDefaultAdapter()
            // This property is written only in the fallback branch, before the adapter address is
            // read.
            Utils.writeSystemProperties("sys.fyt.systemobd", "true")
            if (!btAdapter1.isEnabled) {
                btAdapter1.enable()
            }
            if (!TextUtils.isEmpty(btAdapter1.address)) {
                mac = btAdapter1.address
            }
        }
        return mac
    }

    /**
     * Index 0 picks the lowest byte, so byteIndex(0x12345678, 1) gives 0x56.
     */
    fun byteIndex(src : Int, index :Int) : Int{
        return (src shr (8 * index)) and 0xFF
    }

    /**
     * Each part is masked to 8 bits, so make16Int(0x12, 0x34) and make16Int(0x112, 0x34) both give
     * 0x1234.
     */
    fun make16Int(h : Int, l : Int) : Int{
        return ((h and 0xFF) shl 8) or (l and 0xFF)
    }

    /**
     * Works like make16Int with three bytes, so make24Int(0x12, 0x34, 0x56) gives 0x123456.
     */
    fun make24Int(h : Int, m : Int, l : Int) : Int{
        return ((h and 0xFF) shl 16) or ((m and 0xFF) shl 8) or (l and 0xFF)
    }

    /**
     * A top byte of 0x80 or more makes the result negative; for example, make32Int(0xFF, 0, 0, 0)
     * is -16777216.
     */
    fun make32Int(hh : Int, h : Int, m : Int, l : Int) : Int{
        return ((hh and 0xFF) shl 24)  or ((h and 0xFF) shl 16) or ((m and 0xFF) shl 8) or (l and 0xFF)
    }
}
