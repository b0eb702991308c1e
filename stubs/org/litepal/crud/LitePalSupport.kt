// Stand-in for LitePal's org.litepal.crud.LitePalSupport (LitePal is served by no registry): the base
// of a stored model; its fields are the columns of its table (see org.litepal.LitePal).
package org.litepal.crud

import org.litepal.LitePal

open class LitePalSupport {

    /** Updates the rows matching conditions[0] (with the rest as its arguments) with this model's
     *  values; inserts it when no row matches or no condition is given. */
    fun saveOrUpdate(vararg conditions: String?): Boolean {
        val db = LitePal.database(javaClass)
        val values = LitePal.values(this)
        if (conditions.isNotEmpty() &&
            db.update(LitePal.table(javaClass), values, conditions[0], conditions.drop(1).toTypedArray()) > 0) {
            return true
        }
        return db.insert(LitePal.table(javaClass), null, values) != -1L
    }
}
