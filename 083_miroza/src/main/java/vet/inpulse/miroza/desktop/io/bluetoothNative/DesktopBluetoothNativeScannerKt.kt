/*
 * Maps an address to a fixed RFCOMM channel by its leading characters, or to null when no listed
 * prefix matches.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

/** Known RFCOMM channel for this address, or null if it is not known. */
internal fun RemoteAddress.guessRfcommPort(): Int? {
    // Uses the first eight characters of the non-separated form, lowercased, so letter case does
    // not matter: an address starting 886B0F96 gives 5, and an unlisted start gives null.
    return when (toNonSeparatedString().lowercase().take(8)) {
        "886b0f96", "886b0ff6", "886b0fad",
        "886b0f97", "886b0f8b",
            -> 5
        "886b0f84", "886b0f51", "886b0f24", "886b0fa7", "886b0fde", "886b0f8f",
        "886b0fa8", "886b0fc5",
            -> 1
        "00078000", "00078010", "00078073" -> 1
        "00078001" -> 1
        "00078025", "000780cb", "000780c4" -> 1
        "000780db", "000780d3", "000780d4" -> 5

        else -> null
    }
}
