package vet.inpulse.app.shared.utils

import okio.Path
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs
import vet.inpulse.shared.desktop.open

class DesktopResourceOpener : ResourceOpener {
    override suspend fun openFile(path: Path) {
        path.toFile().open()
    }

    /**
     * Success only means the process was started, not that the URL opened. Any failure, including
     * an unsupported OS, is returned inside Result.
     */
    override fun openUrl(url: String): Result<Unit> {
        return kotlin.runCatching {
            val commandArray = when (hostOs) {
                // cmd treats '&' as a command separator, so it has to be escaped
                OS.Windows -> arrayOf("cmd", "/c", "start", url.replace("&", "^&"))
                OS.Linux -> arrayOf("xdg-open", url)
                OS.MacOS -> arrayOf("open", url)
                else -> error("Unsupported OS")
            }
            // The launched process is neither awaited nor checked for its exit code.
            Runtime.getRuntime().exec(commandArray)
            Unit
        }
    }
}
