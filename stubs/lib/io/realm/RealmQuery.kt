// Stand-in for Realm Java (io.realm): in-memory store, no native code.
package io.realm

enum class Sort {
    ASCENDING, DESCENDING
}

class RealmQuery<E : RealmModel> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val source: () -> List<Any> = { realm.store.all(clazz) }
) {
    private val conditions = ArrayList<(Any) -> Boolean>()
    private var comparator: Comparator<Any>? = null

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = equal(fieldName, value)

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = equal(fieldName, value)

    @Suppress("UNCHECKED_CAST")
    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply {
        val ascending = Comparator<Any> { a, b ->
            compareValues(valueOf(a, fieldName) as Comparable<Any>?, valueOf(b, fieldName) as Comparable<Any>?)
        }
        comparator = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    // Realm's results update live after each commit, but these keep only the matches found at this
    // call.
    fun findAll(): RealmResults<E> = RealmResults(realm, ::run)

    // Realm runs this query off the calling thread and loads the results later; here it runs at
    // once, just as findAll does.
    fun findAllAsync(): RealmResults<E> = findAll()

    fun findFirst(): E? = run().firstOrNull()

    /**
     * With no match, an object that is not stored, so not valid.
     */
    fun findFirstAsync(): E = findFirst()
        ?: clazz.getDeclaredConstructor().newInstance().also { (it as? RealmObject)?.store = realm.store }

    fun max(fieldName: String): Number? = run().mapNotNull { valueOf(it, fieldName) as Number? }.maxByOrNull { it.toDouble() }

    fun count(): Long = run().size.toLong()

    private fun equal(fieldName: String, value: Any?) = apply { conditions.add { valueOf(it, fieldName) == value } }

    private fun valueOf(obj: Any, fieldName: String): Any? = fieldOf(obj.javaClass, fieldName).get(obj)

    @Suppress("UNCHECKED_CAST")
    private fun run(): List<E> = synchronized(realm.store) {
        val found = source().filter { obj -> conditions.all { it(obj) } }
        (comparator?.let { found.sortedWith(it) } ?: found) as List<E>
    }
}
