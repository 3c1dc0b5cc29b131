/*
 * Switches the desktop app to another distribution channel by reading that channel's links.json,
 * choosing the installer link for the host OS, downloading it to a temp file and asking the OS to
 * open it. switchTo runs these steps in order and stops at the first failure. The helpers catch
 * every Throwable and report failure as null or a result value, never as an exception.
 */
package vet.inpulse.app.channel

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import java.io.File
import kotlinx.serialization.json.Json
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.appLogModule

class DesktopChannelSwitcher : ChannelSwitcher, KoinComponent {

    private val httpClient by inject<HttpClient>()
    private val logger = appLogModule.getLogger(this::class)
    /**
     * Ignoring unknown keys lets links.json carry fields that ChannelLinks does not declare
     * without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun switchTo(
        channel: DistributionChannel,
        onProgress: (Float) -> Unit
    ): ChannelSwitchResult {
        val links = fetchLinks(channel)
            ?: return ChannelSwitchResult.DownloadFailed(

            )

        // For example, on macOS this picks macOsZip with ".zip", so the temp file keeps the suffix
        // the OS opener relies on.
        val (installerUrl, extension) = when (hostOs) {
            OS.Windows -> links.windowsAppinstaller to ".appinstaller"
            OS.MacOS -> links.macOsZip to ".zip"
            OS.Linux -> links.linuxDeb to ".deb"
            else -> return ChannelSwitchResult.UnsupportedPlatform
        }

        val installerFile = downloadInstaller(installerUrl, extension, onProgress)
            ?: return ChannelSwitchResult.DownloadFailed()

        return launchInstaller(installerFile)
    }

    private suspend fun fetchLinks(channel: DistributionChannel): ChannelLinks? = try {
        val response = httpClient.get("${channel.cdnUrl}/links.json")
        val body = response.bodyAsText()
        logger.d { "Fetched links.json: $body" }
        json.decodeFromString(ChannelLinks.serializer(), body)
    } catch (_: Throwable) {
        null
    }

    private suspend fun downloadInstaller(
        url: String,
        extension: String,
        onProgress: (Float) -> Unit
    ): File? = try {
        // The file is deleted only at JVM exit, so the installer still exists while the launched
        // process reads it.
        val target = File.createTempFile("inpulse-one-switch-", extension)
            .apply { deleteOnExit() }
        // The streamed response is only valid inside execute's block, so writing to target must
        // happen here.
        httpClient.prepareGet(url).execute { response ->
            response.fileDownloadBlock(target, onProgress)
        }
        target
    } catch (_: Throwable) {
        null
    }

    private fun launchInstaller(file: File): ChannelSwitchResult {
        return try {
            val args = when (hostOs) {
                // The empty string fills start's window-title slot, so a quoted path is not taken
                // as the title.
                OS.Windows -> arrayOf("cmd", "/c", "start", "", file.absolutePath)
                OS.MacOS -> arrayOf("open", file.absolutePath)
                OS.Linux -> arrayOf("xdg-open", file.absolutePath)
                else -> return ChannelSwitchResult.UnsupportedPlatform
            }
            // exec does not wait for the installer, so Success only means the process was started.
            Runtime.getRuntime().exec(args)
            ChannelSwitchResult.Success
        } catch (e: Throwable) {
            ChannelSwitchResult.LaunchFailed(e)
        }
    }
}
