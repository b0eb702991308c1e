package com.huawei.hicarsdk;

import com.huawei.dmsdpsdk.CustomizedAudioAttributes;

import java.util.Map;

/**
 * 车机音频监听
 *
 */
public class CarAudioListener {

    /**
     * 获取音频属性
     *
     * @param contentTypes 内容类型
     * @param usages       usages
     * @param streamType   流类型
     * @param extraInfo    额外信息
     * @return 自定义音频属性
     */
    public CustomizedAudioAttributes getCustomizedAudioAttributes(int[] contentTypes, int[] usages, int streamType,
                                                                  Map<String, String> extraInfo) {
        // The base class always returns null; a subclass overrides this to supply attributes for
        // the given types.
        return null;
    }
}
