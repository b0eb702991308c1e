/*
 * Pairs an event kind with an event value, and only the kind can change later.
 */
package com.valdetra.hicar.util

class Event(var type: Int, val event: Int) {
    companion object {
        const val ENTER_UI_TYPE = 0
        const val ONCLICK_TYPE = 1
    }
}
