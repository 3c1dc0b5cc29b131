/*
 * Copies text to the system clipboard through AWT, passing no owner, so no callback fires when
 * other content replaces it.
 */
package vet.inpulse.app.utils

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

import vet.inpulse.app.util.ClipboardManager

object DesktopClipboardManager : ClipboardManager {
    override fun copyToClipboard(text: String) {
        Toolkit.getDefaultToolkit()
            .systemClipboard
            .setContents(StringSelection(text), null)
    }
}
