/*
 * Nests car, voice and central-control details under an intent and a wake type. Every field is
 * nullable and starts as null, except the car's two counts, which start at zero.
 */
package com.valdetra.hicar.bean

class FrontEndInfoBean {
    var intent: String? = null
    var wakeType: String? = null
    var car: CarBean? = null
    var voice: VoiceBean? = null
    var centralControl: CentralControlBean? = null

    class VoiceBean {
        var vendorName: String? = null
        var version: String? = null
        var infoToVendorCloud: String? = null
        var hotWord: String? = null
        var wakeWord: String? = null
    }

    class CentralControlBean {
        /**
         * These explicit getters only return the stored field, the same as default accessors.
         */
        var vendorName: String? = null
            get() = field
        var version: String? = null
            get() = field
    }

    class CarBean {
        var manufacturer: String? = null
        var brand: String? = null
        var micNumber: Int = 0
        var speakerNumber: Int = 0
        var date: String? = null
    }
}
