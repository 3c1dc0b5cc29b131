/*
 * Turns a set of buffer usages into one ULong bit mask: each listed usage sets its own
 * power-of-two bit.
 */
package vet.inpulse.krafiks.wgpu

/**
 * The fold starts at zero, so an empty set gives 0. For example, {CopyDst, Vertex} gives 8 or 32 =
 * 40.
 */
fun Set<BufferUsage>.toWgpu(): ULong = fold(0uL) { acc, u ->
    acc or when (u) {
        BufferUsage.MapRead -> 1uL
        BufferUsage.MapWrite -> 2uL
        BufferUsage.CopySrc -> 4uL
        BufferUsage.CopyDst -> 8uL
        BufferUsage.Index -> 16uL
        BufferUsage.Vertex -> 32uL
        BufferUsage.Uniform -> 64uL
        BufferUsage.Storage -> 128uL
        BufferUsage.Indirect -> 256uL
        BufferUsage.QueryResolve -> 512uL
    }
}
