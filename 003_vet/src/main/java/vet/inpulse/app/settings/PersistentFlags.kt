/*
 * Stores a small set of app flags as a single JSON document in a file, using a DataStore backed by
 * Okio storage. The serializer converts the whole data object to JSON and back. Both methods go
 * through the one `store`: the setter updates the what's-new version field, and the getter reads
 * it from the current value.
 */
package vet.inpulse.app.settings

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.okio.OkioSerializer
import androidx.datastore.core.okio.OkioStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okio.BufferedSink
import okio.BufferedSource
import okio.FileSystem
import okio.Path
import vet.inpulse.app.shared.utils.absolute

class PersistentFlags(
    path: Path,
    fileSystem: FileSystem,
) {
    /**
     * The store's work runs in its own IO scope with a SupervisorJob, so a failed child job does
     * not cancel the scope itself.
     */
    val store: DataStore<PersistentFlagsData> =
        DataStoreFactory.create(
            corruptionHandler = null,
            storage =
                OkioStorage(
                    fileSystem = fileSystem,
                    producePath = { path.absolute(fileSystem) },
                    serializer =
                        object : OkioSerializer<PersistentFlagsData> {
                            override val defaultValue = PersistentFlagsData()

                            override suspend fun readFrom(source: BufferedSource): PersistentFlagsData {
                                val jsonString = source.readUtf8()
                                // An empty or whitespace-only file yields the defaults instead of
                                // a parse error.
                                if (jsonString.isBlank()) return defaultValue
                                // Unreadable stored content falls back to the defaults.
                                return try {
                                    Json.decodeFromString(jsonString)
                                } catch (e: Exception) {
                                    defaultValue
                                }
                            }

                            override suspend fun writeTo(
                                t: PersistentFlagsData,
                                sink: BufferedSink,
                            ) {
                                // Each write encodes every field, so the stored JSON always holds
                                // the complete current object.
                                sink.writeUtf8(Json.encodeToString(t))
                            }
                        },
                ),
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
            migrations = emptyList(),
        )

    suspend fun setHasSeenWhatsNewForVersion(version: String) {
        // updateData hands over the current value, and copy changes only this field, so isFirstRun
        // and hasAcceptedEula keep their stored values.
        store.updateData {
            it.copy(hasSeenWhatsNewForVersion = version)
        }
    }

    /**
     * Returns null while no version has been set, because the default is null, and also if the
     * data flow emits nothing.
     */
    suspend fun getHasSeenWhatsNewForVersion(): String? = store.data.firstOrNull()?.hasSeenWhatsNewForVersion
}
