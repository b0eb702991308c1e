/*
 * Holds nothing; the static block builds one discarded instance through the private constructor.
 */
package com.valdetra.hicar.common;

public final class Const {
    static {
        new Const();
    }

    private Const() {
    }
}
