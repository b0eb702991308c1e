/*
 * A single callback that delivers a remote state Message to the implementer.
 */
package com.valdetra.hicar.common

import com.valdetra.remote.Message

interface RemoteStateListner {
    fun onRemoteSateLinstner(msg: Message)
}
