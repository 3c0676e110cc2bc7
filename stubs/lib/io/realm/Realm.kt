// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Realm internal constructor(val configuration: RealmConfiguration) : Closeable {

    internal val store: Store get() = configuration.store

    var isClosed = false
        private set

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /**
     * Runs under the store's lock; on failure, objects added or deleted are put back and the error
     * is rethrown. Subscribers are told once the transaction is over.
     */
    fun executeTransaction(transaction: Transaction) {
        synchronized(store) {
            val journal = ArrayList<() -> Unit>()
            store.journal = journal
            try {
                transaction.execute(this)
            } catch (e: Throwable) {
                journal.asReversed().forEach { it() }
                throw e
            } finally {
                store.journal = null
            }
        }
        store.notifyListeners()
    }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(this, clazz)

    fun insert(obj: RealmModel) {
        store.copyIn(obj, false)
    }

    fun insert(objects: Collection<RealmModel>) {
        objects.forEach { store.copyIn(it, false) }
    }

    fun insertOrUpdate(obj: RealmModel) {
        store.copyIn(obj, true)
    }

    fun insertOrUpdate(objects: Collection<RealmModel>) {
        objects.forEach { store.copyIn(it, true) }
    }

    fun delete(clazz: Class<out RealmModel>) {
        synchronized(store) { store.all(clazz).forEach(store::remove) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <E : RealmModel> copyFromRealm(realmObjects: Iterable<E>): List<E> = synchronized(store) {
        val seen = IdentityHashMap<Any, Any>()
        realmObjects.map { copyModel(it, null, true, seen) as E }
    }

    override fun close() {
        isClosed = true
    }

    companion object {
        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) {
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm =
            Realm(checkNotNull(defaultConfiguration) { "Call Realm.setDefaultConfiguration() first" })
    }
}

/**
 * The objects of one configuration, by class, shared by every thread (callers lock on it).
 */
internal class Store {
    private val objects = HashMap<Class<*>, LinkedHashSet<Any>>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    var journal: MutableList<() -> Unit>? = null

    @Synchronized
    fun all(clazz: Class<*>): List<Any> = objects[clazz]?.toList() ?: emptyList()

    @Synchronized
    fun all(className: String): List<Any> = objects.entries.firstOrNull { it.key.simpleName == className }?.value?.toList() ?: emptyList()

    @Synchronized
    fun contains(obj: Any) = objects[obj.javaClass]?.contains(obj) == true

    @Synchronized
    fun add(obj: Any) {
        val set = objects.getOrPut(obj.javaClass) { LinkedHashSet() }
        if (set.add(obj)) journal?.add { set.remove(obj) }
    }

    @Synchronized
    fun remove(obj: Any) {
        val set = objects[obj.javaClass]
        if (set?.remove(obj) == true) journal?.add { set.add(obj) }
    }

    @Synchronized
    fun copyIn(obj: Any, update: Boolean): Any = copyModel(obj, this, update, IdentityHashMap())

    fun notifyListeners() = listeners.forEach { it() }

    /**
     * Emits the current value now, then again after each committed transaction: at once when the
     * committing thread is the subscriber's, else through the subscriber's Looper if it has one.
     */
    fun <T : Any> flowable(current: () -> T): Flowable<T> = Flowable.create({ source ->
        val emitter = source.serialize()
        val looper = Looper.myLooper()
        val emit = Runnable { if (!emitter.isCancelled) emitter.onNext(current()) }
        val listener: () -> Unit = {
            if (looper == null || looper == Looper.myLooper()) emit.run() else Handler(looper).post(emit)
        }
        listeners.add(listener)
        emitter.setCancellable { listeners.remove(listener) }
        emit.run()
    }, BackpressureStrategy.LATEST)
}

private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

/**
 * Instance fields of a model class, up to RealmObject; transient ones too, so that copies keep them.
 */
internal fun fieldsOf(clazz: Class<*>): List<Field> = fieldsByClass.getOrPut(clazz) {
    generateSequence(clazz) { it.superclass }
        .takeWhile { it != RealmObject::class.java && it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
}

internal fun fieldOf(clazz: Class<*>, name: String): Field = fieldsOf(clazz).first { it.name == name }

/**
 * Deep copy of a model: into the store (nested models and lists too, an object with a known primary
 * key is updated in place, or refused when update is false), or detached when store is null.
 */
internal fun copyModel(src: Any, store: Store?, update: Boolean, seen: MutableMap<Any, Any>): Any {
    if (store != null && store.contains(src)) return src
    seen[src]?.let { return it }
    val clazz = src.javaClass
    val fields = fieldsOf(clazz)
    val existing = if (store == null) null else fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        ?.let { pk -> store.all(clazz).firstOrNull { pk.get(it) == pk.get(src) } }
    check(existing == null || update) { "${clazz.simpleName} with this primary key already exists" }
    val target = existing ?: clazz.getDeclaredConstructor().newInstance()
    seen[src] = target
    for (field in fields) {
        field.set(target, when (val value = field.get(src)) {
            is RealmModel -> copyModel(value, store, update, seen)
            is RealmList<*> -> RealmList<Any>().also { list ->
                value.mapTo(list) { copyModel(it!!, store, update, seen) }
                list.store = store
            }
            else -> value
        })
    }
    if (store != null) {
        (target as? RealmObject)?.store = store
        store.add(target)
    }
    return target
}
