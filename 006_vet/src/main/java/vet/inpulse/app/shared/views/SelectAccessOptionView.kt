/*
 * Shows a screen where the user picks one access option from a scrollable radio list, then either
 * confirms it or goes back to login. The choice is held in local remembered state. Both the list
 * rows and their radio buttons write to it, and the confirm button reads it and stays disabled
 * until something is picked. The caller gets the chosen option only through onSelectAccessRequest,
 * and the back button calls onLogoutRequest without reading the selection.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_to_login_button_text
import zalnenex.app.generated.resources.go_to_dashboard_button_text
import zalnenex.app.generated.resources.select_access_message
import zalnenex.app.generated.resources.telemedicine
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.auth.AccessOption

@Composable
fun SelectAccessOptionView(
    modifier: Modifier,
    accessOptions: List<AccessOption>,
    onLogoutRequest: () -> Unit,
    onSelectAccessRequest: (AccessOption) -> Unit
) {
    // Starts as null, so nothing is picked at first. remember has no key, so the value survives
    // recomposition even when accessOptions changes. Matching uses ==, so an equal option in a new
    // list still shows as selected.
    var selected by remember { mutableStateOf<AccessOption?>(null) }
    // The list and BoxWithScrollIndicator share this one state object, so both read the same
    // scroll position.
    val scrollState = rememberLazyListState()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            modifier = Modifier.fillMaxWidth(),
            text = stringResource(Res.string.select_access_message),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        // weight(1f) gives the list all the height left after the message and the button row. The
        // buttons therefore stay in view, and a long list scrolls inside this box.
        BoxWithScrollIndicator(modifier = Modifier.fillMaxWidth().weight(1f), scrollState = scrollState) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                state = scrollState
            ) {
                // The whole row is selectable with the RadioButton role, so a tap anywhere on it
                // selects the option. The RadioButton's own onClick sets the same state, so both
                // tap targets agree. If two options are equal, both show as selected.
                items(accessOptions) { option ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(4.dp)
                            .selectable(
                                selected = selected == option,
                                onClick = { selected = option },
                                role = Role.RadioButton,
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        RadioButton(
                            selected = selected == option,
                            onClick = { selected = option },
                        )
                        // An Organization shows its name, and every other AccessOption subtype
                        // shows the localized telemedicine label.
                        Text((option as? AccessOption.Organization)?.name ?: stringResource(Res.string.telemedicine))
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(
                onClick = onLogoutRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                // uppercase() runs on the localized string when the screen is drawn, not on the
                // stored resource.
                Text(text = stringResource(Res.string.back_to_login_button_text).uppercase())
            }

            // enabled already blocks clicks while nothing is chosen, and selected?.let guards the
            // call too. The callback gets the option that is current at the moment of the click.
            Button(
                onClick = { selected?.let { onSelectAccessRequest(it) } },
                enabled = selected != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Icon(
                    modifier = Modifier.padding(end = 4.dp),
                    imageVector = Icons.Default.Check,
                    contentDescription = "go to dashboard button",
                    tint = Color.White
                )
                Text(text = stringResource(Res.string.go_to_dashboard_button_text).uppercase())
            }
        }
    }
}
