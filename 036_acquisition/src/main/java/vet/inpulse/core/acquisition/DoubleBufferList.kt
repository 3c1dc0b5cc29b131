/*
 * Two float lists: get returns buffer1 while the atomic flag is true, else buffer2; swap applies
 * the shared swap helper to it.
 */
package vet.inpulse.core.acquisition

import kotlinx.atomicfu.atomic
import vet.inpulse.shared.utils.swap

internal class DoubleBufferList<T>(listSize: Int) {
    private val buffer1 = ArrayList<Float>(listSize)
    private val buffer2 = ArrayList<Float>(listSize)

    private val bufferPointer = atomic(false)

    fun swap() {
        bufferPointer.swap()
    }

    fun get(): ArrayList<Float> {
        return if (bufferPointer.value) buffer1 else buffer2
    }
}
