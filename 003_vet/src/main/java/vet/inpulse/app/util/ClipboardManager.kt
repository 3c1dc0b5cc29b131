package vet.inpulse.app.util

/**
 * Writes a string to the system clipboard, implemented per platform.
 */
interface ClipboardManager {
    /**
     * Returns nothing, so callers get no signal that the copy succeeded.
     */
    fun copyToClipboard(text: String)
}
