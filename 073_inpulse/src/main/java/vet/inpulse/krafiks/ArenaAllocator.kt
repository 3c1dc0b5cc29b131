package vet.inpulse.krafiks

/**
 * A simple arena allocator implementation, with a maximum size given at creation
 * When you need an object, use alloc() to allocate the next one in the arena allocation pool.
 * When you are done with the allocated objects, call free() to reset the allocator so the pooled objects can be handed out again.
 */
class ArenaAllocator<T>(val limit: Int, val constructor: () -> T) : Allocator<T> {
    /**
     * Count of objects handed out since the last free(); the arena list may hold more than this.
     */
    var size: Int = 0
    val arena: ArrayList<T> = arrayListOf()


    override fun alloc(): T {
        if (size >= limit) {
            throw IllegalArgumentException("Tried to allocate more than arena. $limit")
        }
        // Objects left from before a free() are reused before any new one is built.
        val next = arena.getOrNull(size)
        return if (next != null) {
            size += 1
            next

        } else {
            val n = constructor()
            arena.add(n)
            size += 1
            n
        }
    }

    /**
     * Objects already handed out stay valid but will be returned again by later alloc() calls.
     */
    fun free() {
        size = 0
    }
}
