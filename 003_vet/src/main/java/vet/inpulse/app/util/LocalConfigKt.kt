/*
 * Reads a JSON file into a LocalConfig, yielding null if the file is missing, unreadable or fails
 * to parse.
 */
@file:JvmName("LocalConfigKt")

package vet.inpulse.app.util

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import okio.buffer

fun loadLocalConfigOrNull(filePath: Path): LocalConfig? {
    val fs = FileSystem.SYSTEM
    if (!fs.exists(filePath)) return null
    return try {
        val json = Json {
            ignoreUnknownKeys = true
        }
        val content = fs.source(filePath).buffer().readUtf8()
        // The nullable serializer lets a file holding a bare JSON null decode to null.
        json.decodeFromString(LocalConfig.serializer().nullable, content)
    } catch (ex: Exception) {
        ex.printStackTrace()
        null
    }
}
