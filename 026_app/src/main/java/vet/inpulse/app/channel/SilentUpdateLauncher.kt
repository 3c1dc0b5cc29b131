/*
 * Hands an application update to a detached helper script so that the running process can exit
 * while the script replaces it. Each launch method loads a bundled script resource and copies it
 * into an executable temp file. It then starts that file with the current process id, the
 * downloaded package path and platform-specific install details, and discards its output.
 * detectCurrentAppPath derives the install location from the running java executable's path. Each
 * public launch method returns Success once the process starts, or LaunchFailed wrapping any
 * thrown error.
 */
package vet.inpulse.app.channel

import java.io.File
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

object SilentUpdateLauncher {

    /**
     * Detects the filesystem path of the currently running application.
     * Returns null if not running from a packaged application or if detection fails.
     */
    fun detectCurrentAppPath(): String? {
        // Returns null when the platform does not report this process's executable path.
        val javaCommand = ProcessHandle.current().info().command().orElse(null) ?: return null

        return when (hostOs) {
            OS.MacOS -> detectMacAppPath(javaCommand)
            OS.Linux -> detectLinuxInstallRoot(javaCommand)
            else -> null
        }
    }

    private fun detectMacAppPath(javaCommand: String): String? {
        // Cuts at the first ".app", e.g.
        // /Applications/X.app/Contents/runtime/Contents/Home/bin/java yields /Applications/X.app.
        val idx = javaCommand.indexOf(".app")
        if (idx < 0) return null
        return javaCommand.substring(0, idx + ".app".length)
    }

    private fun detectLinuxInstallRoot(javaCommand: String): String? {
        // jpackage layout: <install_root>/lib/runtime/bin/java
        val javaExe = File(javaCommand)
        val binDir = javaExe.parentFile ?: return null
        val runtimeDir = binDir.parentFile ?: return null
        val libDir = runtimeDir.parentFile ?: return null
        // Climbs three directories above the java file: /opt/x/lib/runtime/bin/java gives /opt/x.
        // The result is null if the path is too shallow for any step.
        return libDir.parent
    }

    fun launchMacOsUpdate(zipFile: File, currentPid: Long, appPath: String): ChannelSwitchResult {
        return try {
            val scriptContent = loadScript("/scripts/mac-update.sh")
            val scriptFile = writeScript("inpulse-update-mac-", scriptContent)
            // nohup keeps the script running after this process exits; its arguments are the pid,
            // the zip path and the .app path, in that order.
            ProcessBuilder(
                "nohup", "bash", scriptFile.absolutePath,
                currentPid.toString(),
                zipFile.absolutePath,
                appPath
            ).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            ChannelSwitchResult.Success
        } catch (e: Throwable) {
            ChannelSwitchResult.LaunchFailed(e)
        }
    }

    fun launchWindowsUpdate(msixFile: File, currentPid: Long): ChannelSwitchResult {
        return try {
            val scriptContent = loadScript("/scripts/windows-update.ps1")
            // Uses a .ps1 suffix instead of the default .sh, and Bypass lets this unsigned temp
            // script run for this one invocation.
            val scriptFile = writeScript("inpulse-update-win-", scriptContent, ".ps1")
            ProcessBuilder(
                "powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden",
                "-File", scriptFile.absolutePath,
                currentPid.toString(),
                msixFile.absolutePath
            ).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            ChannelSwitchResult.Success
        } catch (e: Throwable) {
            ChannelSwitchResult.LaunchFailed(e)
        }
    }

    fun launchLinuxUpdate(
        file: File,
        currentPid: Long,
        installDir: String?,
        usePkexec: Boolean
    ): ChannelSwitchResult {
        return try {
            // A null installDir always takes the deb branch, which accepts null; the tarball
            // script receives installDir as an argument.
            if (usePkexec || installDir == null) {
                launchLinuxDeb(file, currentPid, installDir)
            } else {
                launchLinuxTarball(file, currentPid, installDir)
            }
        } catch (e: Throwable) {
            ChannelSwitchResult.LaunchFailed(e)
        }
    }

    private fun launchLinuxTarball(tarFile: File, currentPid: Long, installDir: String): ChannelSwitchResult {
        // The app launcher is the first executable in <install_dir>/bin.
        val appExecutable = findLinuxExecutable(installDir) ?: ""
        val scriptContent = loadScript("/scripts/linux-tarball-update.sh")
        val scriptFile = writeScript("inpulse-update-linux-", scriptContent)
        ProcessBuilder(
            "nohup", "bash", scriptFile.absolutePath,
            currentPid.toString(),
            tarFile.absolutePath,
            installDir,
            appExecutable
        ).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        return ChannelSwitchResult.Success
    }

    private fun launchLinuxDeb(debFile: File, currentPid: Long, installDir: String?): ChannelSwitchResult {
        // The result is empty when installDir is null or its bin directory has no executable file.
        val appExecutable = installDir?.let { findLinuxExecutable(it) } ?: ""
        val scriptContent = loadScript("/scripts/linux-deb-update.sh")
        val scriptFile = writeScript("inpulse-update-linux-", scriptContent)
        ProcessBuilder(
            "nohup", "bash", scriptFile.absolutePath,
            currentPid.toString(),
            debFile.absolutePath,
            appExecutable
        ).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        return ChannelSwitchResult.Success
    }

    private fun findLinuxExecutable(installDir: String): String? {
        val binDir = File(installDir, "bin").takeIf { it.isDirectory } ?: return null
        // listFiles gives null on an I/O error, and its order is not guaranteed, so "first"
        // follows whatever order the file system lists.
        return binDir.listFiles()
            ?.firstOrNull { it.isFile && it.canExecute() }
            ?.absolutePath
    }

    private fun loadScript(resourcePath: String): String {
        // Reads the whole resource as UTF-8 text; a missing resource throws IllegalStateException,
        // which the public launchers return as LaunchFailed.
        return SilentUpdateLauncher::class.java.getResourceAsStream(resourcePath)
            ?.let { it.reader(Charsets.UTF_8).buffered().readText() }
            ?: error("Update script resource not found: $resourcePath")
    }

    private fun writeScript(prefix: String, content: String, suffix: String = ".sh"): File {
        // Creates a uniquely named file in the default temp directory, with the prefix and suffix
        // as part of its name.
        val file = File.createTempFile(prefix, suffix)
        file.deleteOnExit()
        file.writeText(content)
        file.setExecutable(true)
        return file
    }
}
