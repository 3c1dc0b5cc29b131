/*
 * Interface that returns a named resource as raw bytes; implementations decide where the bytes
 * come from.
 */
package vet.inpulse.krafiks.wgpu

interface ResourceLoader {
    fun loadResource(name: String): ByteArray
}
