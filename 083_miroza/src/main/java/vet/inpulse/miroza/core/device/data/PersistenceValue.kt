/*
 * A stored value tagged with its key; being sealed, it has only string and int variants, so
 * when-checks can be exhaustive.
 */
package vet.inpulse.miroza.core.device.data

sealed class PersistenceValue(open val key: PersistenceKey) {
    data class PersistenceString(override val key: PersistenceKey, val string: String) :
        PersistenceValue(key)

    data class PersistenceInt(override val key: PersistenceKey, val value: Int) : PersistenceValue(key)
}
