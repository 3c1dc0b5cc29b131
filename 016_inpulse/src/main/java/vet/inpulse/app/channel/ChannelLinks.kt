package vet.inpulse.app.channel

import kotlinx.serialization.Serializable

/**
 * Download URLs for one app version, one entry per platform package.
 */
@Serializable
data class ChannelLinks(
    val appVersion: String,
    val windowsAppinstaller: String,
    val windowsMsix: String,
    val windowsZip: String,
    val windowsExe: String,
    val macOsZip: String,
    val linuxDeb: String,
    val linuxTarGz: String,
    val linuxCmd: String,
)
