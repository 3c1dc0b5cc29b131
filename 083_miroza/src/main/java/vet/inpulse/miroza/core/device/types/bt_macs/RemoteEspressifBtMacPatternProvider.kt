/*
 * Keeps an observable list of Espressif Bluetooth MAC patterns, seeded with the default list, and
 * refreshes it from a local cache file and then from a remote text file. The update call loads any
 * cached copy first, then downloads in a retry loop. A successful download replaces the flow value
 * and is written back to the cache. Both sources pass through the same line parser.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okio.Buffer
import okio.BufferedSource
import okio.buffer
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.cloud.downloadFile
import vet.inpulse.shared.repository.FileCache
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.isCausedByNetworkError

class RemoteEspressifBtMacPatternProvider(
    private val cache: FileCache,
    private val downloader: FileDownloader,
    private val espressifBtMacsUrl: String = DEFAULT_URL
) : EspressifBtMacPatternProvider {

    private val logger: LoggerInterface =
        mirozaLogModule.getLogger(RemoteEspressifBtMacPatternProvider::class.simpleName ?: "")

    override val espressifBtMacPatterns: MutableStateFlow<List<String>> =
        MutableStateFlow(EspressifBtMacPatternProvider.defaultEspressifBtMACs)

    override suspend fun updateEspressifBtMacPatterns(retries: Int) {
        logger.d { "Reading MACs from cache." }
        try {
            // A null source means there is no cache entry, and the flow is left unchanged. A file
            // that is present but empty still replaces the list with an empty one.
            cache.readFromCache(CACHE_FILE_NAME)
                .let { source ->
                    source?.let { readMacsFromFile(source.buffer()) }
                        ?.also { macs ->
                            espressifBtMacPatterns.update { macs }
                        }
                        ?: logger.d { "No data on cache." }
                }

        } catch (e: Throwable) {
            // Any read or parse failure discards the entry so later calls do not hit it again. A
            // failure while removing the entry is ignored.
            logger.w { "Cache was corrupted. Try to remove entry." }
            runCatching {
                cache.removeFromCache(CACHE_FILE_NAME)
            }
        }

        var retryCount = 0
        var isDataLoaded = false
        var nextRetryTime = 5.0

        // Allows up to retries + 1 attempts, and a negative count skips the download entirely. A
        // download that returns a failed Result, rather than throwing, is retried at once with no
        // delay.
        while (isDataLoaded.not() && retryCount <= retries) {
            try {
                logger.d { "trying to update espressif mac patterns from $espressifBtMacsUrl" }
                Buffer()
                    .let { targetSource ->
                        downloader.downloadFile(espressifBtMacsUrl, targetSource)
                            .onSuccess {
                                // peek reads a copy, so the buffer still holds the full download
                                // when it is written to the cache below.
                                val espressifMacs = readMacsFromFile(targetSource.peek())
                                val downloadedSize = espressifMacs.size
                                val minDefaultSize =
                                    EspressifBtMacPatternProvider.defaultEspressifBtMACs.size
                                // A short list is only logged and still replaces the current
                                // patterns.
                                if (downloadedSize <= minDefaultSize) {
                                    logger.w {
                                        "Downloaded list is smaller than or the same size as the default list. " +
                                                "downloaded=$downloadedSize, default=$minDefaultSize"
                                    }
                                }
                                logger.d { "Espressif mac patterns will be successfully updated." }
                                logger.t {
                                    espressifMacs.joinToString(prefix = "Espressif mac patterns: ")
                                }

                                espressifBtMacPatterns.update { espressifMacs }

                                // A failed cache write is ignored and still counts as a successful
                                // load.
                                runCatching { cache.writeToCache(CACHE_FILE_NAME, targetSource) }
                                isDataLoaded = true
                            }
                            .getOrNull()
                    }
            } catch (e: Exception) {
                if (e.isCausedByNetworkError()) {
                    logger.w { "Failed to update Espressif mac patterns due to client network issues." }
                    // Successive delays are 5, about 8.09, 13.09, 21.18, 34.27, 55.45 and 89.72
                    // seconds, then 90 from then on.
                    delay(nextRetryTime.toDuration(DurationUnit.SECONDS))
                    // Back off by the golden ratio, capped at 90 seconds.
                    nextRetryTime = (nextRetryTime * 1.618033988).coerceAtMost(90.0)
                } else {
                    logger.e(e) { "Failed to update Espressif mac patterns due to an unexpected error." }
                    // Errors not caused by the network end the update without further attempts and
                    // keep the current flow value.
                    return
                }
            }
            retryCount++
        }
    }

    companion object {
        private const val DEFAULT_URL =
            "https://files.example/device_locator/espressif-mac-patterns"
        private const val CACHE_FILE_NAME = "espressif.txt"

        /**
         * Splits the text into lines, drops blank lines and trims the rest, so " a1 ", an empty
         * line and "b2" give a1 and b2.
         */
        private fun readMacsFromFile(source: BufferedSource): List<String> =
            source.readUtf8()
                .lineSequence()
                .filterNot { it.isBlank() }
                .map(String::trim)
                .toList()
    }
}
