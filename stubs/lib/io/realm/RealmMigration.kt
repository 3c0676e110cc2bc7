// Stand-in for Realm Java (io.realm): in-memory store, no native code; the schema is a plain model.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

/**
 * A migration's view of a configuration: the schema model it changes, and the stored objects by
 * class name.
 */
class DynamicRealm(configuration: RealmConfiguration, val schema: RealmSchema) {

    private val realm = Realm(configuration)

    fun where(className: String): RealmQuery<DynamicRealmObject> =
        RealmQuery(realm, DynamicRealmObject::class.java) { realm.store.all(className).map(::DynamicRealmObject) }
}

class DynamicRealmObject internal constructor(private val obj: Any) : RealmObject() {

    /**
     * Writes the field as given, with no conversion, where Realm's DynamicRealmObject turns a
     * String into the field's number or boolean type.
     */
    fun set(fieldName: String, value: Any?) {
        fieldOf(obj.javaClass, fieldName).set(obj, value)
    }
}

class RealmSchema {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema {
        require(className !in classes) { "Class already exists: $className" }
        return RealmObjectSchema(className).also { classes[className] = it }
    }

    fun get(className: String): RealmObjectSchema? = classes[className]
}

/**
 * Fields by name. A field of a primitive type starts required, any other nullable.
 */
class RealmObjectSchema internal constructor(val className: String) {

    data class FieldSchema(
        val type: Class<*>,
        val required: Boolean,
        val primaryKey: Boolean = false,
        val linkedClassName: String? = null
    )

    private val fieldsByName = LinkedHashMap<String, FieldSchema>()

    val fields: Map<String, FieldSchema>
        get() = fieldsByName

    val fieldNames: Set<String>
        get() = fieldsByName.keys

    fun hasField(fieldName: String) = fieldName in fieldsByName

    fun isPrimaryKey(fieldName: String) = fieldsByName[fieldName]?.primaryKey == true

    fun addField(fieldName: String, fieldType: Class<*>) = add(fieldName, FieldSchema(fieldType, fieldType.isPrimitive))

    fun addRealmListField(fieldName: String, objectSchema: RealmObjectSchema) =
        add(fieldName, FieldSchema(RealmList::class.java, false, linkedClassName = objectSchema.className))

    fun setRequired(fieldName: String, required: Boolean) = change(fieldName) { it.copy(required = required) }

    fun setNullable(fieldName: String, nullable: Boolean) = setRequired(fieldName, !nullable)

    /**
     * No check for an existing primary key, which Realm's addPrimaryKey refuses.
     */
    fun addPrimaryKey(fieldName: String) = change(fieldName) { it.copy(primaryKey = true) }

    fun removeField(fieldName: String) = apply { fieldsByName.remove(fieldName) ?: missing(fieldName) }

    /**
     * Changes only this model and never the stored objects, unlike Realm, where renaming a field
     * carries its data.
     */
    fun renameField(currentFieldName: String, newFieldName: String) = apply {
        val field = fieldsByName.remove(currentFieldName) ?: missing(currentFieldName)
        add(newFieldName, field)
    }

    private fun add(fieldName: String, field: FieldSchema) = apply {
        require(fieldName !in fieldsByName) { "Field already exists in $className: $fieldName" }
        fieldsByName[fieldName] = field
    }

    private fun change(fieldName: String, change: (FieldSchema) -> FieldSchema) = apply {
        fieldsByName[fieldName] = change(fieldsByName[fieldName] ?: missing(fieldName))
    }

    private fun missing(fieldName: String): Nothing = throw IllegalArgumentException("Field does not exist in $className: $fieldName")
}
