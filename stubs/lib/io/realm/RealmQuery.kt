// Stand-in for Realm Java (io.realm): queries over the in-memory store, and their results.
package io.realm

import java.lang.reflect.Field

enum class Sort { ASCENDING, DESCENDING }

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = ArrayList<Pair<Field, Any?>>()

    fun equalTo(fieldName: String, value: Int?) = condition(fieldName, value)

    fun equalTo(fieldName: String, value: String?) = condition(fieldName, value)

    private fun condition(fieldName: String, value: Any?): RealmQuery<E> {
        conditions.add(Realm.field(clazz, fieldName) to value)
        return this
    }

    fun findAll() = RealmResults(realm, clazz, realm.rows(clazz).filter { row -> conditions.all { (field, value) -> field.get(row) == value } })

    fun findFirst(): E? = findAll().firstOrNull()
}

/**
 * The rows a query matched when it ran. Reading hands out copies, so changing one never changes
 * the store; deleteAllFromRealm removes exactly those stored rows.
 */
class RealmResults<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val rows: List<E>
) : AbstractList<E>() {
    private val copies = rows.map { Realm.copy(it) }

    override val size get() = rows.size

    override fun get(index: Int) = copies[index]

    @Suppress("UNCHECKED_CAST")
    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> {
        val field = Realm.field(clazz, fieldName)
        val order = Comparator<E> { a, b -> compareValues(field.get(a) as Comparable<Any>?, field.get(b) as Comparable<Any>?) }
        return RealmResults(realm, clazz, rows.sortedWith(if (sortOrder == Sort.ASCENDING) order else order.reversed()))
    }

    /**
     * This runs without a write transaction, unlike Realm, which throws IllegalStateException when
     * it is called outside one.
     */
    fun deleteAllFromRealm() = realm.delete(clazz, rows)
}
