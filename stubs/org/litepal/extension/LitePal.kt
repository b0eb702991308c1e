// Stand-in for LitePal's Kotlin extension org.litepal.extension.findAll (LitePal is served by no
// registry): LitePal.findAll<T>() for LitePal.findAll(T::class.java).
package org.litepal.extension

import org.litepal.LitePal

inline fun <reified T> LitePal.findAll(vararg ids: Long): MutableList<T> = findAll(T::class.java, *ids)
