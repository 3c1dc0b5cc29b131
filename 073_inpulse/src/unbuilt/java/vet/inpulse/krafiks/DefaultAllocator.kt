/*
 * Allocates every instance by calling the supplied constructor lambda, with no pooling.
 */
package vet.inpulse.krafiks

class DefaultAllocator<T>(val constructor: () -> T) : Allocator<T> {

    override fun alloc(): T = constructor()

}
