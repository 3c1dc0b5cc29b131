/*
 * Stores meshes by integer handle, building each one only on first request and releasing its
 * buffers when it is removed.
 */
package vet.inpulse.krafiks

class MeshCache {

    val cache = mutableMapOf<Int, Mesh>()

    fun getOrCreateMesh(handle: Int, builder: () -> Mesh): Mesh {
        return cache.getOrPut(handle, builder)
    }

    /**
     * A null handle, or one not in the cache, does nothing.
     */
    fun deallocateMesh(handle: Int?) {
        if (handle == null) return
        val mesh = cache.remove(handle)
        mesh?.release()
    }

    fun release() {
        cache.values.forEach { it.release() }
        cache.clear()
    }
}
