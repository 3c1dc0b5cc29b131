/*
 * Path helpers for file names and absolute paths, plus two ways to compute an MD5 digest of a
 * Source by draining it into a sink that discards the bytes.
 */
package vet.inpulse.shared.utils

import okio.ByteString
import okio.FileSystem
import okio.HashingSink
import okio.HashingSource
import okio.Path
import okio.Path.Companion.toPath
import okio.Source
import okio.blackholeSink
import okio.buffer

/**
 * For "archive.tar.gz", this gives "archive", with everything after the first dot dropped.
 */
val Path.nameWithoutExtension: String get() = this.name.split(".").first()

/**
 * For "archive.tar.gz", this gives "gz"; a name without a dot gives "".
 */
val Path.extension: String get() = this.name.split(".").let { if (it.size > 1) it.last() else "" }

/**
 * Canonicalizing the empty path yields the working directory, which relative paths are then
 * resolved against.
 */
fun Path.absolute(fileSystem: FileSystem): Path =
    (if (isAbsolute) this else fileSystem.canonicalize("".toPath()).resolve(this))

fun Path.calculateMd5(fileSystem: FileSystem = FileSystem.SYSTEM) = fileSystem.source(this).md5()

/**
 * The hash is read only after readAll has consumed every byte through the hashing wrapper.
 */
fun Source.md5(): ByteString = HashingSource.md5(this).use { hashingSource ->
    hashingSource.buffer()
        .use { source ->
            source.readAll(blackholeSink())
            hashingSource.hash
        }
}

/**
 * This hashes on the sink side instead, so the whole source is written through the hashing sink.
 */
fun Source.md5AdaptedFromOkio(): ByteString = HashingSink.md5(blackholeSink()).use { hashingSink ->
    hashingSink.buffer().use { sink ->
        this.use {
            sink.writeAll(it)
            // we need to close the buffered sink before accessing the hash
            // it flushes the buffer to hashingSink
            sink.close()
        }
    }
    // This is read after the buffered sink is closed, so every byte has reached the hash.
    hashingSink.hash
}
