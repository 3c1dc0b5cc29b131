/*
 * Renders the screen shown when the signed-in user has no access options. It shows a centered
 * heading and explanation, three text buttons that forward clicks to caller callbacks, and a
 * language control pinned to the bottom-right corner that differs by platform. The composable
 * holds no state of its own. Every action goes out through a parameter, and the chosen language is
 * only shown through `language`, so the caller must pass back a new value for the display to
 * change.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ask_to_register_message
import zalnenex.app.generated.resources.back_to_login
import zalnenex.app.generated.resources.create_new_organization
import zalnenex.app.generated.resources.ios_language_warn
import zalnenex.app.generated.resources.no_access_options_found
import zalnenex.app.generated.resources.refresh_access_token

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Defaults make the create-organization and refresh buttons no-ops and the language Portuguese
 * unless the caller supplies them, while logout must always be given.
 */
@Composable
fun NoAccessOptionsView(
    modifier: Modifier,
    disableButtons: Boolean,
    onLogoutRequest: () -> Unit,
    onCreateOrg: () -> Unit = {},
    refreshToken: () -> Unit = {},
    language: LanguageOptions = LanguageOptions.PT,
    onChangeLanguage: (LanguageOptions) -> Unit = {},
) {
    // The Box lets the language Row sit over the Column at the bottom-right corner without moving
    // the centered content.
    Box(
        modifier = modifier,
    ) {
        // spacedBy with CenterVertically puts 16dp between children and centers the whole group
        // vertically within the full height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(Res.string.no_access_options_found),
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(Res.string.ask_to_register_message),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )

            // All three action buttons share `!disableButtons`, so passing true disables logout,
            // create and refresh together, but not the language control below.
            TextButton(
                onClick = onLogoutRequest,
                enabled = !disableButtons,
            ) {
                Text(
                    text = stringResource(Res.string.back_to_login),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            TextButton(
                onClick = onCreateOrg,
                enabled = !disableButtons,
            ) {
                Text(
                    text = stringResource(Res.string.create_new_organization),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            TextButton(
                onClick = refreshToken,
                enabled = !disableButtons,
            ) {
                Text(
                    text = stringResource(Res.string.refresh_access_token),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        // align(BottomEnd) places the row at the bottom, and fillMaxWidth with Arrangement.End
        // pushes its children to the right edge.
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Desktop is matched by type and Android by equality, and both get the in-app
            // dropdown.
            when (NativePlatform.current) {
                is KotlinPlatform.Desktop, KotlinPlatform.Android -> {
                    Icon(
                        imageVector = Icons.Default.Translate,
                        contentDescription = null,
                    )
                    // The menu lists every LanguageOptions entry in declaration order and displays
                    // `language`; a selection only calls onChangeLanguage, so nothing changes on
                    // screen until the caller recomposes with the new value.
                    GenericListDropdownMenu(
                        contentColor = MaterialTheme.colorScheme.onBackground,
                        value = language,
                        onItemSelected = onChangeLanguage,
                        items = LanguageOptions.entries,
                        getItemText = { option -> option.displayText },
                    )
                }

                KotlinPlatform.Ios -> {
                    // The app language is changed from the iOS system settings page
                    val uriHandler = LocalUriHandler.current
                    // This button has no `enabled` argument, so it stays clickable even when
                    // disableButtons is true.
                    TextButton(
                        onClick = { uriHandler.openUri(IOSAppSettingsUri) }
                    ) {
                        Text(
                            text = stringResource(Res.string.ios_language_warn),
                            style = MaterialTheme.typography.labelSmall,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }

}
