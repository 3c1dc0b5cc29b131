package vet.inpulse.krafiks

/**
 * Hands out objects of type T; each implementation decides whether they are new or pooled.
 */
interface Allocator<T> {
    /**
     * A pooled implementation may return an object handed out before, so its state is not fresh.
     */
    fun alloc(): T
}
