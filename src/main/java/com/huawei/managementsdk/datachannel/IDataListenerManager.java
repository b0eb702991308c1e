package com.huawei.managementsdk.datachannel;

import com.huawei.dmsdpsdk.DataListener;

/**
 * Produces the data listener a manager registers on the data channel.
 */
public interface IDataListenerManager {
    /**
     * produceDataListener
     *
     * @return a new data listener
     */
    DataListener produceDataListener();
}
