/*
 * Builds a pairing PIN of six independently drawn decimal digits from SecureRandom. Leading zeros
 * are kept, for example "045912", which gives one million possible codes.
 */
package com.huawei.authagent.service.auth;

import java.security.SecureRandom;

/**
 * PinCode producer
 *
 */
public class PinCodeProducer {
    private static final int DEFAULT_PIN_SIZE = 6;
    private static final int MOTHER_NUM_FACTOR = 10;

    private PinCodeProducer() {
    }

    /**
     * produce the pin
     *
     * @return DEFAULT_PIN_SIZE string
     */
    public static String producePinCode() {
        SecureRandom random = new SecureRandom();
        int []pin = new int [DEFAULT_PIN_SIZE];
        int i;
        for (i = 0; i < DEFAULT_PIN_SIZE; i++) {
            // nextInt(10) gives 0 to 9, so each appended value is exactly one character and the
            // string length is always six.
            pin[i] = random.nextInt(MOTHER_NUM_FACTOR);
        }
        StringBuilder pinCode = new StringBuilder(DEFAULT_PIN_SIZE);
        for (i = 0; i < DEFAULT_PIN_SIZE; i++) {
            pinCode.append(pin[i]);
        }
        return pinCode.toString();
    }
}
