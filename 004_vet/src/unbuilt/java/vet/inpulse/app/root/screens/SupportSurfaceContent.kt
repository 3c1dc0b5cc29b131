/*
 * Draws a fixed-height panel for contacting support: a header row with a close button and a title,
 * above a support view whose action opens the configured support URL. Whether the panel is shown
 * is held in a MutableState owned by the caller. The close button only writes false into that
 * state, so the panel goes away only if the caller reads the flag. The URI handler, flag and URL
 * all come in through the constructor, and the panel is drawn by invoking the instance as a
 * composable.
 */
package vet.inpulse.app.root.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clinic_create_error
import zalnenex.app.generated.resources.contact_support
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.views.createNewOrg.ContactInpulseSupportView

/**
 * Holds the platform URI handler, the shared visibility flag and the URL to open. All three are
 * read-only properties fixed when the instance is built.
 */
internal class SupportSurfaceContent(
    private val uriHandler: UriHandler,
    private val showContactSupportDialog: MutableState<Boolean>,
    private val supportUrl: String,
) {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.height(220.dp),
            shape = MaterialTheme.shapes.medium
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Closing does not remove this content by itself. It clears the shared flag,
                    // and the caller must stop composing the panel once the flag is false.
                    IconButton(
                        onClick = {
                            showContactSupportDialog.value = false
                        },
                        content = {
                            Icon(
                                painter = rememberVectorPainter(image = Icons.Outlined.Close),
                                contentDescription = ""
                            )
                        }
                    )
                    Text(
                        text = stringResource(Res.string.contact_support),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                // The open-support callback is remembered with uriHandler as its key, so it is
                // rebuilt only when a different handler is supplied.
                ContactInpulseSupportView(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .fillMaxSize(),
                    errorMessage = stringResource(Res.string.clinic_create_error),
                    onOpenSupport = remember(
                        uriHandler
                    ) {
                        {
                            // If opening the URI throws, the exception's stack trace is printed
                            // and the exception is swallowed. The tap then leaves the panel
                            // showing instead of crashing the screen.
                            try {
                                uriHandler.openUri(supportUrl)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                )
            }
        }
    }
}
