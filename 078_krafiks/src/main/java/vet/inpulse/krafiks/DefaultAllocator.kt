/*
 * Allocator that builds each new object by calling the supplied factory.
 */
package vet.inpulse.krafiks

class DefaultAllocator<T>(val constructor: () -> T) : Allocator<T> {
    override fun alloc(): T = constructor()
}
