package com.valdetra.hicar.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.huawei.hicarsdk.TrustPhoneInfo

class HiViewModel : ViewModel(){

    val historyDevices : MutableLiveData<List<TrustPhoneInfo>> = MutableLiveData()
    /**
     * Both string fields start as an empty string, so a new observer gets that value at once;
     * historyDevices has no initial value.
     */
    val carDisConnectDevice : MutableLiveData<String> = MutableLiveData<String>().apply {
        value = ""
    }
    val deleteDevice : MutableLiveData<String> = MutableLiveData<String>().apply {
        value = ""
    }
    // the DeviceInfo built here is not assigned, so no initial value is set
    val connectedChange : MutableLiveData<DeviceInfo> = MutableLiveData<DeviceInfo>().apply {
        DeviceInfo("", "", 0, "", 0)
    }

}
