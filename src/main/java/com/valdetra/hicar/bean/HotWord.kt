/*
 * Wraps one front-end info object, created eagerly so it starts out non-null.
 */
package com.valdetra.hicar.bean

class HotWord {

        var frontEndInfo: FrontEndInfoBean = FrontEndInfoBean()

}
