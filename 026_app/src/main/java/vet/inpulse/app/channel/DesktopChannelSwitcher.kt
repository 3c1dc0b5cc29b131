/*
 * Switches the running desktop app to another distribution channel by fetching that channel's
 * links.json, choosing an artifact for the host OS, downloading it to a temp file and passing it
 * to SilentUpdateLauncher. A failed fetch or download becomes DownloadFailed, and an unrecognised
 * OS becomes UnsupportedPlatform. On Linux, whether the detected install path is writable decides
 * both the archive type and whether pkexec is used. Every launcher call also receives the current
 * process id.
 */
package vet.inpulse.app.channel

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule
import java.io.File

/**
 * Desktop implementation.
 *
 * Flow:
 * 1. Fetch `links.json` from the target channel
 * 2. Download the correct artifact for the current host OS
 * 3. Hand off to [SilentUpdateLauncher]
 */
class DesktopChannelSwitcher : ChannelSwitcher, KoinComponent {
    private val httpClient: HttpClient by inject()
    private val logger = appLogModule.getLogger(DesktopChannelSwitcher::class)
    /**
     * ignoreUnknownKeys lets links.json carry fields that ChannelLinks lacks without the decode
     * failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun switchTo(
        channel: DistributionChannel,
        onProgress: (Float) -> Unit,
    ): ChannelSwitchResult {
        // A null from fetchLinks, whether from a network or a parse error, ends the switch before
        // any download starts.
        val links = fetchLinks(channel) ?: return ChannelSwitchResult.DownloadFailed()
        val currentPid = ProcessHandle.current().pid()
        val installPath = SilentUpdateLauncher.detectCurrentAppPath()

        val (url, ext) = when (hostOs) {
            OS.Windows -> links.windowsMsix to ".msix"
            OS.MacOS -> links.macOsZip to ".zip"
            // For example, a writable install path selects the .tar.gz archive, while a null or
            // read-only path selects the .deb package.
            OS.Linux -> if (installPath != null && File(installPath).canWrite()) {
                links.linuxTarGz to ".tar.gz"
            } else {
                links.linuxDeb to ".deb"
            }
            else -> return ChannelSwitchResult.UnsupportedPlatform
        }

        logger.d { "Downloading $ext from $url" }
        val downloadedFile = downloadFile(url, ext, onProgress) ?: return ChannelSwitchResult.DownloadFailed()

        return when (hostOs) {
            OS.Windows -> SilentUpdateLauncher.launchWindowsUpdate(downloadedFile, currentPid)
            OS.MacOS -> {
                if (installPath == null) {
                    logger.w { "App install path not detected; falling back to open" }
                    fallbackOpen(downloadedFile.absolutePath)
                } else {
                    SilentUpdateLauncher.launchMacOsUpdate(downloadedFile, currentPid, installPath)
                }
            }
            OS.Linux -> {
                // This repeats the check from the OS selection above, so .tar.gz pairs with
                // usePkexec=false and .deb pairs with usePkexec=true.
                val writable = installPath != null && File(installPath).canWrite()
                SilentUpdateLauncher.launchLinuxUpdate(downloadedFile, currentPid, installPath, usePkexec = !writable)
            }
            else -> ChannelSwitchResult.UnsupportedPlatform
        }
    }

    /**
     * Any Throwable from the request or from decoding maps to null.
     */
    private suspend fun fetchLinks(channel: DistributionChannel): ChannelLinks? = try {
        val response = httpClient.get("${channel.cdnUrl}/links.json")
        val raw = response.bodyAsText()
        logger.d { "Fetched links.json: $raw" }
        json.decodeFromString(ChannelLinks.serializer(), raw)
    } catch (e: Throwable) {
        null
    }

    private suspend fun downloadFile(
        url: String,
        extension: String,
        onProgress: (Float) -> Unit,
    ): File? = try {
        // The extension chosen in switchTo becomes the temp file's suffix.
        val tempFile = File.createTempFile("inpulse-one-update-", extension)
        // The body is written inside execute, because the streamed response is only usable within
        // that block.
        httpClient.prepareGet(url).execute { response -> response.writeBodyTo(tempFile, onProgress) }
        tempFile
    } catch (e: Throwable) {
        null
    }

    /**
     * Success here only means the open process started, not that it finished or installed
     * anything.
     */
    private fun fallbackOpen(absolutePath: String): ChannelSwitchResult = try {
        ProcessBuilder("open", absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        ChannelSwitchResult.Success
    } catch (e: Throwable) {
        ChannelSwitchResult.LaunchFailed(e)
    }
}
