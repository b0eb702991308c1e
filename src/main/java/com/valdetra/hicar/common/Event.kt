/*
 * Pairs a changeable type, such as ENTER_UI_TYPE or ONCLICK_TYPE, with a fixed event code.
 */
package com.valdetra.hicar.common

class Event(var type: Int, val event: Int) {
    companion object {
        const val ENTER_UI_TYPE = 0
        const val ONCLICK_TYPE = 1
    }
}
