/*
 * Builds the one-line summary that NativePlatform.toString returns; reading each property forces
 * its lazy initialisation, including the hardware query behind manufacturer and modelName.
 */
@file:JvmName("NativePlatformKt")

package vet.inpulse.shared.models

fun NativePlatform.describe(): String {
    return "NativePlatform(" +
        "current=$current, " +
        "osName=$osName, " +
        "osVersion=$osVersion, " +
        "osArchitecture=$osArchitecture, " +
        "manufacturer=$manufacturer, " +
        "modelName=$modelName, " +
        "jvmInfo=$jvmInfo" +
        ")"
}
