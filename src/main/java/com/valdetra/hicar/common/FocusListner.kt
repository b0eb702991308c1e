/*
 * On construction, looks up a system service by name through reflection and registers a
 * SystemCallback on module 0 of that service's toolkit. Command 8 updates then go to the listener
 * set through setOnFocusChangeListener. That listener must be set before the first such update
 * arrives.
 */
package com.valdetra.hicar.common

import android.os.IBinder
import android.os.RemoteException
import com.valdetra.ipc.IModuleCallback
import com.valdetra.ipc.IRemoteToolkit
import com.valdetra.media.companion.utils.HiLog

open class FocusListner {
    private lateinit var sysTookit: IRemoteToolkit

    private lateinit var focusChangeListener: OnFocusChangeListener

    /**
     * If the service lookup returns null, no callback is registered and the listener never fires.
     */
    init {
        HiLog.d("FocusListner", "companion object")
        val syuService = Reflection.invoke(
                "android.os.ServiceManager", "getService", "syu") as IBinder?
        if (null != syuService) {
            try {
                sysTookit = IRemoteToolkit.Stub.asInterface(syuService)
            } catch (e: Exception) {
            }
            try {
                //注册系统通知
                val remoteModul0 = sysTookit.getRemoteModule(0)
                // Registers for the same command id 8 that SystemCallback filters on. A
                // RemoteException here is printed and construction continues.
                remoteModul0.register(SystemCallback(), 8, 0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

        }
    }

    fun setOnFocusChangeListener(focusChangeListener: OnFocusChangeListener) {
        this.focusChangeListener = focusChangeListener
    }

    /**
     * 系统通知
     */
    inner class SystemCallback : IModuleCallback.Stub() {
        @Throws(RemoteException::class)
        override fun update(cmdid: Int, ints: IntArray?, flts: FloatArray?, strs: Array<String>?) {
            // Other command ids and null int arrays are ignored. The whole array, not just its
            // first element, is passed to the listener.
            if (cmdid == 8) {
                if (ints != null) {
                    val value = ints[0]
                    focusChangeListener.onFocusChange(ints)
                }
            }
        }
    }

    interface OnFocusChangeListener {
        fun onFocusChange(focusState: IntArray)
    }
}
