// Stand-in for the head unit's MCU service client: the connection event posted on EventBus once
// the client is connected to the MCU service.
package com.valdetra.remote;

public class ConnEvent {
    public final String type;
    public final boolean success;

    public ConnEvent(String type, boolean success) {
        this.type = type;
        this.success = success;
    }
}
