/*
 * Suspends while Res reads a resource's bytes, then copies them all into a new okio Buffer.
 */
package vet.inpulse.miroza.resources

import miroza.Res
import okio.Buffer

suspend fun getResourceAsBufferFromPath(path: String): Buffer {
    val byteArray = Res.readBytes(path)
    val myBuffer = Buffer()
    myBuffer.write(byteArray)
    return myBuffer
}
