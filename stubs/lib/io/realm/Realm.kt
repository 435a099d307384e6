// Stand-in for Realm Java (io.realm): an in-memory object store with the calls the app makes.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.Executors

abstract class RealmObject

class RealmConfiguration private constructor(internal val path: String) {

    class Builder {
        private val dir: File = checkNotNull(Realm.context) { "Call Realm.init(Context) first" }.filesDir
        private var name = "default.realm"

        fun name(name: String): Builder {
            this.name = name
            return this
        }

        // The store keeps no schema between runs, so no migration is ever needed.
        fun deleteRealmIfMigrationNeeded(): Builder = this

        fun build() = RealmConfiguration(File(dir, name).absolutePath)
    }
}

/**
 * Every instance for one file path shares one store, locked while read or written. Stored rows are
 * copies and are replaced, never changed, so a snapshot of them can be read outside the lock.
 */
class Realm private constructor(private val store: HashMap<Class<*>, MutableList<RealmObject>>) : Closeable {

    /**
     * A transaction that throws keeps the writes it made before the throw, unlike Realm, which
     * cancels the transaction.
     */
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    @PublishedApi
    internal fun <E : RealmObject> where(clazz: Class<E>) = RealmQuery(this, clazz)

    @Suppress("UNCHECKED_CAST")
    internal fun <E : RealmObject> rows(clazz: Class<E>): List<E> =
        synchronized(store) { ArrayList(store[clazz] ?: emptyList<RealmObject>()) as List<E> }

    internal fun delete(clazz: Class<*>, rows: List<RealmObject>): Boolean = synchronized(store) {
        store[clazz]?.removeAll { row -> rows.any { it === row } } ?: false
    }

    /**
     * This needs no write transaction, and neither does insertOrUpdate, unlike Realm, which throws
     * IllegalStateException when they are called outside one.
     */
    fun insert(obj: RealmObject) {
        synchronized(store) {
            val key = primaryKey(obj.javaClass)
            val table = store.getOrPut(obj.javaClass) { ArrayList() }
            require(key == null || table.none { key.get(it) == key.get(obj) }) { "Primary key value already exists" }
            table.add(copy(obj))
        }
    }

    fun insertOrUpdate(obj: RealmObject) {
        synchronized(store) {
            val key = primaryKey(obj.javaClass)
            val table = store.getOrPut(obj.javaClass) { ArrayList() }
            val index = if (key == null) -1 else table.indexOfFirst { key.get(it) == key.get(obj) }
            if (index < 0) table.add(copy(obj)) else table[index] = copy(obj)
        }
    }

    fun <E : RealmObject> copyFromRealm(obj: E): E = copy(obj)

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> = objects.map { copy(it) }

    // Runs on the calling thread, holding the store so no other write runs in between.
    fun executeTransaction(transaction: Transaction) = synchronized(store) { transaction.execute(this) }

    // Queued on the one writer thread, so async writes run one at a time in the order given.
    fun executeTransactionAsync(transaction: Transaction) {
        writer.execute { Realm(store).use { it.executeTransaction(transaction) } }
    }

    // Nothing to release: the store outlives the instances that use it.
    override fun close() {}

    companion object {
        internal var context: Context? = null
        private val stores = HashMap<String, HashMap<Class<*>, MutableList<RealmObject>>>()
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "realm-writer").apply { isDaemon = true } }

        fun init(context: Context) {
            this.context = context
        }

        /**
         * Instances here work from any thread and after close, unlike Realm, which throws
         * IllegalStateException on access from another thread or after closing.
         */
        fun getInstance(configuration: RealmConfiguration) =
            Realm(synchronized(stores) { stores.getOrPut(configuration.path) { HashMap() } })

        fun getDefaultInstance() = getInstance(RealmConfiguration.Builder().build())

        // The instance fields of the model class and its superclasses below RealmObject.
        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }.toList()

        internal fun field(clazz: Class<*>, name: String): Field =
            fields(clazz).firstOrNull { it.name == name } ?: throw IllegalArgumentException("No field '$name' in ${clazz.simpleName}")

        private fun primaryKey(clazz: Class<*>) = fields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        internal fun <E : RealmObject> copy(obj: E): E {
            val copy = obj.javaClass.getDeclaredConstructor().newInstance()
            fields(obj.javaClass).forEach { it.set(copy, it.get(obj)) }
            return copy
        }
    }
}
