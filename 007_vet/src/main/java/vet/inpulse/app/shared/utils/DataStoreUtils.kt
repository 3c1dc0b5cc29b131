/*
 * Creates a DataStore that keeps one value as JSON text in a file through Okio, using
 * kotlinx.serialization with the serializer for the type named at the call site. Two helpers write
 * floats as big-endian 32-bit ints and read such bytes back into floats.
 */
package vet.inpulse.app.shared.utils

import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.core.okio.OkioSerializer
import androidx.datastore.core.okio.OkioStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path

inline fun <reified T> kotlinxSerializationDataStore(
	defaultValue: T,
	json: Json = Json.Default,
	corruptionHandler: ReplaceFileCorruptionHandler<T>? = null,
	migrations: List<DataMigration<T>> = emptyList(),
	scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
	fileSystem: FileSystem,
	crossinline producePath: () -> Path,
): DataStore<T> {
	val serializer = object : OkioSerializer<T> {

		override val defaultValue: T = defaultValue

		override suspend fun readFrom(source: BufferedSource): T {
			val content = source.readUtf8()
			// An empty or whitespace-only file yields the default value instead of a parse error.
			if (content.isBlank()) {
				return defaultValue
			}

			// Any decode failure also falls back to the default, so malformed JSON is never
			// reported to the DataStore as corruption by this serializer.
			return try {
				json.decodeFromString(json.serializersModule.serializer<T>(), content)
			} catch (_: Exception) {
				defaultValue
			}
		}

		override suspend fun writeTo(
			t: T,
			sink: BufferedSink,
		) {
			val serialized = json.encodeToString(json.serializersModule.serializer<T>(), t)
			sink.writeUtf8(serialized)
		}
	}

	return DataStoreFactory.create(
		storage = OkioStorage(
			fileSystem = fileSystem,
			serializer = serializer,
			producePath = { producePath().absolute(fileSystem) },
		),
		corruptionHandler = corruptionHandler,
		migrations = migrations,
		scope = scope,
	)
}

/**
 * Writes 4 bytes per float in big-endian order, the layout toFloatArray decodes.
 */
fun BufferedSink.saveFloatArray(data: FloatArray) {
	for (value in data) {
		writeInt(value.toBits())
	}
}

fun ByteArray.toFloatArray(): FloatArray {
	// Reads each 4-byte group as a big-endian int and reinterprets its bits as a float; bytes
	// beyond a multiple of 4 are dropped, so 10 bytes give 2 floats.
	return FloatArray(this.size / 4) { index ->
		val start = index * 4
		Float.fromBits(
			(this[start + 0].toInt() and 0xff shl 24) or
					(this[start + 1].toInt() and 0xff shl 16) or
					(this[start + 2].toInt() and 0xff shl 8) or
					(this[start + 3].toInt() and 0xff),
		)
	}
}
