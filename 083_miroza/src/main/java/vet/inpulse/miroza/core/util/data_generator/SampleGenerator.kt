/*
 * Pull-based source that yields one sample per nextSample call.
 */
package vet.inpulse.miroza.core.util.data_generator

interface SampleGenerator<T> {
    fun nextSample(): T
    fun reset()
}
