/*
 * Keeps one Typeface for each bundled font file for the life of the process. Each getter loads its
 * asset on its first call and returns the same cached instance afterwards. The Context passed in
 * is used only for that first load, and each font is cached separately.
 */
package com.valdetra.hicar.view

import android.content.Context
import android.graphics.Typeface

object TypeFaceUtils {

    private var compasse: Typeface? = null
    private var myinghei: Typeface? = null
    private var semibold: Typeface? = null

    fun getTypeFaceCompasse(context: Context): Typeface? {
        if (compasse == null) {
            compasse = Typeface.createFromAsset(context.assets, "fonts/compasse.ttf")
        }
        return compasse
    }

    fun getTypeFaceMyinghei(context: Context): Typeface? {
        if (myinghei == null) {
            myinghei = Typeface.createFromAsset(context.assets, "fonts/myinghei.otf")
        }
        return myinghei
    }

    fun getTypeFaceSemibold(context: Context): Typeface? {
        if (semibold == null) {
            semibold = Typeface.createFromAsset(context.assets, "fonts/semibold.ttf")
        }
        return semibold
    }
}
