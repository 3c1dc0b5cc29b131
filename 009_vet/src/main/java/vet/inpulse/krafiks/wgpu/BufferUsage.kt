/*
 * Flags for how a buffer may be used, combined as a set.
 */
package vet.inpulse.krafiks.wgpu

enum class BufferUsage {
    MapRead,
    MapWrite,
    CopySrc,
    CopyDst,
    Index,
    Vertex,
    Uniform,
    Storage,
    Indirect,
    QueryResolve;

    companion object {
        /**
         * Collects the given flags into a set, so a repeated flag counts once.
         */
        @Suppress("NOTHING_TO_INLINE")
        inline fun usages(vararg usage: BufferUsage): Set<BufferUsage> = usage.toSet()
    }
}
