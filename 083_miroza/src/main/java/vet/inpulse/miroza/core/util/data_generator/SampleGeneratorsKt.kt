/*
 * Reads a bundled resource by path into an okio Buffer, blocking the calling thread until the
 * suspending loader returns.
 */
@file:JvmName("SampleGeneratorsKt")

package vet.inpulse.miroza.core.util.data_generator

import kotlinx.coroutines.runBlocking
import okio.Buffer
import vet.inpulse.miroza.resources.getResourceAsBufferFromPath

fun String.getResourceAsBuffer() : Buffer {
    return runBlocking { getResourceAsBufferFromPath(this@getResourceAsBuffer) }
}
