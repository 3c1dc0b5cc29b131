package vet.inpulse.shared.models

import oshi.SystemInfo
import vet.inpulse.shared.utils.normalize

/**
 * Desktop-specific platform utility that does more than detect OS type.
 *
 * Responsibilities:
 * - Detect Desktop OS type (Windows, macOS, Linux)
 * - Expose OS name, version, and architecture
 * - Provide extended hardware and system metadata via [oshi-core](https://github.com/oshi/oshi)
 *   (manufacturer and model name)
 *
 * Example usage:
 * ```
 * val platform: KotlinPlatform = NativePlatform.current
 * val osName = NativePlatform.osName
 * val manufacturer = NativePlatform.manufacturer
 * ```
 */

object NativePlatform {

    /**
     * Cached on first access; later changes to the os.name property are not seen.
     */
    val current: KotlinPlatform by lazy {
        val name = osName
            ?.normalize()
            ?: return@lazy KotlinPlatform.Desktop.Other("Operating System not detected")

        // The mac check must run before "win", since "darwin" contains "win".
        when {
            name.contains("mac") || name.contains("darwin") -> KotlinPlatform.Desktop.Mac
            name.contains("win") -> KotlinPlatform.Desktop.Win
            // Matches "linux" by its suffix; other Unix names fall through to Other with the
            // normalized name.
            name.contains("nux") -> KotlinPlatform.Desktop.Linux
            else -> KotlinPlatform.Desktop.Other(name)
        }
    }

    val osName: String? by lazy { System.getProperty("os.name") }
    val osVersion: String? by lazy { System.getProperty("os.version") }
    val osArchitecture: String? by lazy { System.getProperty("os.arch") }

    /**
     * Created only when manufacturer or modelName is first read, so the OS and hardware query is
     * skipped otherwise.
     */
    private val systemInfo: SystemInfo by lazy {
        SystemInfo()
    }

    val manufacturer: String? by lazy {
        systemInfo.hardware.computerSystem.manufacturer
    }

    val modelName: String? by lazy {
        systemInfo.hardware.computerSystem.model
    }

    /**
     * A missing property is concatenated as the text "null", so this value is never null.
     */
    val jvmInfo: String? by lazy {
        System.getProperty("java.vm.name") + " " +
            System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor") + ")"
    }

    override fun toString(): String = describe()

}
