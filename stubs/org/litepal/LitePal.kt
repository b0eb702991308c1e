// Stand-in for LitePal's org.litepal.LitePal (LitePal is served by no registry): a small ORM over
// Android's SQLite in the database "litepal.db". Each model class (a LitePalSupport) gets a table
// named after the class, with an id column and one column per field; values and where-arguments
// always go to SQLite as parameters. Only the members the app calls.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.litepal.crud.LitePalSupport

object LitePal {
    private var helper: SQLiteOpenHelper? = null
    private var helperContext: Context? = null

    /** Every stored row of [modelClass], or those whose id is in [ids], in id order. */
    @JvmStatic
    fun <T> findAll(modelClass: Class<T>, vararg ids: Long): MutableList<T> {
        val where = if (ids.isEmpty()) null else "id IN (" + ids.joinToString(",") { "?" } + ")"
        val args = if (ids.isEmpty()) null else ids.map { it.toString() }.toTypedArray()
        val fields = columns(modelClass)
        return database(modelClass).query(table(modelClass), fields.map { it.name }.toTypedArray(),
            where, args, null, null, "id").use { cursor ->
            val rows = mutableListOf<T>()
            while (cursor.moveToNext()) rows.add(read(modelClass, fields, cursor))
            rows
        }
    }

    /** Deletes the rows of [modelClass] matching conditions[0] with the rest as its arguments, or all. */
    @JvmStatic
    fun deleteAll(modelClass: Class<*>, vararg conditions: String?): Int =
        database(modelClass).delete(table(modelClass), conditions.firstOrNull(),
            conditions.drop(1).toTypedArray().takeIf { it.isNotEmpty() })

    internal fun table(modelClass: Class<*>): String = modelClass.simpleName.lowercase()

    /** The stored fields: those declared below LitePalSupport, less static, transient and synthetic ones. */
    internal fun columns(modelClass: Class<*>): List<Field> {
        val fields = mutableListOf<Field>()
        var cls: Class<*>? = modelClass
        while (cls != null && cls != LitePalSupport::class.java && cls != Any::class.java) {
            fields.addAll(0, cls.declaredFields.filter {
                !it.isSynthetic && it.modifiers and (Modifier.STATIC or Modifier.TRANSIENT) == 0
            })
            cls = cls.superclass
        }
        fields.forEach { it.isAccessible = true }
        return fields
    }

    internal fun values(model: LitePalSupport): ContentValues = ContentValues().apply {
        columns(model.javaClass).forEach { field ->
            when (val value = field.get(model)) {
                null -> putNull(field.name)
                is Boolean -> put(field.name, if (value) 1 else 0)
                is Number -> if (value is Float || value is Double) put(field.name, value.toDouble()) else put(field.name, value.toLong())
                is ByteArray -> put(field.name, value)
                else -> put(field.name, value.toString())
            }
        }
    }

    /** The open database, with the table of [modelClass] created if it is missing. */
    internal fun database(modelClass: Class<*>): SQLiteDatabase {
        val context = LitePalApplication.context
        if (helper == null || helperContext !== context) {
            helper = object : SQLiteOpenHelper(context, "litepal.db", null, 1) {
                override fun onCreate(db: SQLiteDatabase) {}
                override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }
            helperContext = context
        }
        val db = helper!!.writableDatabase
        val cols = columns(modelClass).joinToString("") { ", \"${it.name}\" ${sqlType(it.type)}" }
        db.execSQL("CREATE TABLE IF NOT EXISTS \"${table(modelClass)}\" (id INTEGER PRIMARY KEY AUTOINCREMENT$cols)")
        return db
    }

    private fun sqlType(type: Class<*>): String = when (type) {
        Int::class.java, Long::class.java, Short::class.java, Byte::class.java, Boolean::class.java,
        Integer::class.java, java.lang.Long::class.java, java.lang.Boolean::class.java -> "INTEGER"
        Float::class.java, Double::class.java, java.lang.Float::class.java, java.lang.Double::class.java -> "REAL"
        ByteArray::class.java -> "BLOB"
        else -> "TEXT"
    }

    private fun value(type: Class<*>, cursor: Cursor, i: Int): Any? = if (cursor.isNull(i)) null else when (type) {
        Int::class.java, Integer::class.java -> cursor.getInt(i)
        Long::class.java, java.lang.Long::class.java -> cursor.getLong(i)
        Short::class.java, java.lang.Short::class.java -> cursor.getShort(i)
        Byte::class.java, java.lang.Byte::class.java -> cursor.getInt(i).toByte()
        Boolean::class.java, java.lang.Boolean::class.java -> cursor.getInt(i) != 0
        Float::class.java, java.lang.Float::class.java -> cursor.getFloat(i)
        Double::class.java, java.lang.Double::class.java -> cursor.getDouble(i)
        ByteArray::class.java -> cursor.getBlob(i)
        else -> cursor.getString(i)
    }

    /** Builds a model from a row: through the constructor taking every field in order (a Kotlin
     *  data class), else the no-argument one with the fields set. */
    private fun <T> read(modelClass: Class<T>, fields: List<Field>, cursor: Cursor): T {
        val values = fields.mapIndexed { i, f -> value(f.type, cursor, i) }
        val types = fields.map { it.type }
        modelClass.declaredConstructors.firstOrNull { it.parameterTypes.toList() == types }?.let {
            it.isAccessible = true
            return modelClass.cast(it.newInstance(*values.toTypedArray()))
        }
        val model = modelClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        fields.forEachIndexed { i, f -> f.set(model, values[i]) }
        return model
    }
}
