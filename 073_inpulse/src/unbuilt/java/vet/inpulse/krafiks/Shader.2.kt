/*
 * Reads shader sources from bundled resources and compiles them, and decodes zero-terminated byte
 * buffers into strings.
 */
package vet.inpulse.krafiks

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.ExperimentalResourceApi
import vet.inpulse.krafiks_core.generated.resources.Res

@OptIn(ExperimentalResourceApi::class)
public fun shaderFromResource(
  vertexShader: String,
  fragmentShader: String,
  geometryShader: String? = null,
): Shader = runBlocking {
  // The reads run concurrently, but runBlocking holds the calling thread until all finish; paths
  // are appended with no separator, so "/a.vert" reads "files/a.vert".
  val (vs, fs, gs) = listOf(
    async { Res.readBytes("files$vertexShader").decodeToString() },
    async { Res.readBytes("files$fragmentShader").decodeToString() },
    async { geometryShader?.let { Res.readBytes("files$geometryShader").decodeToString() } },
  ).awaitAll()
  // Only gs can really be null; the list element type is nullable because of it.
  Shader.compileShader(vs!!, fs!!, gs)
}

/**
 * Reads the bytes up to the first zero byte as a string.
 */
internal fun ByteArray.fromNullTerminatedString(): String {
  val nullChar = indexOf(0)
  require(nullChar >= 0) { "Not a null terminated string" }
  // Bytes 72, 105, 0 yield "Hi".
  return CharArray(nullChar) { this[it].toInt().toChar() }.concatToString()
}
