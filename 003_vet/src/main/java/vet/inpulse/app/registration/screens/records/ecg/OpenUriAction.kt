/*
 * Forwards each string to Compose's UriHandler.openUri, so the platform opens it as a URI.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.ui.platform.UriHandler

class OpenUriAction(
    private val uriHandler: UriHandler
) : (String) -> Unit {
    override fun invoke(value: String) {
        uriHandler.openUri(value)
    }
}
