/*
 * Lists the value types a persistence key can declare, including Unknown.
 */
package vet.inpulse.miroza.core.device.data

enum class PersistenceType {
    Unknown,
    Integer,
    String;
}
