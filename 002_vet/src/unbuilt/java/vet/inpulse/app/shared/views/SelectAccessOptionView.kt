/*
 * Renders a screen where the user picks one access option from a scrollable list, then confirms it
 * or logs out. A single nullable selection state is created here and handed to every list item, so
 * the items and the confirm button share the same value. The confirm button stays disabled until
 * that value is non-null, then passes the chosen option to the caller. Logout calls its callback
 * directly and does not depend on the selection.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.logout
import zalnenex.app.generated.resources.select
import zalnenex.app.generated.resources.select_access_message
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.auth.AccessOption

@Composable
fun SelectAccessOptionView(
    modifier: Modifier,
    accessOptions: List<AccessOption>,
    onLogoutRequest: () -> Unit,
    onSelectAccessRequest: (AccessOption) -> Unit,
) {

    // Starts as null so nothing is preselected, and remember keeps the choice across
    // recompositions.
    val selected = remember { mutableStateOf<AccessOption?>(null) }
    // The same state drives both the list and the indicator wrapper, so the indicator follows the
    // list's real scroll position.
    val scrollState = rememberLazyListState()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(Res.string.select_access_message),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )

        // weight(1f) gives the list only the height left after the message and button row, so a
        // long list scrolls instead of pushing the buttons off screen.
        BoxWithScrollIndicator(scrollState, Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = scrollState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                items(accessOptions) {
                    // The state holder itself is passed, not its value, so each item can read and
                    // write the shared selection.
                    AccessOptionItem(it, selected)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = onLogoutRequest,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = MaterialTheme.colorScheme.secondary
                ),
            ) {
                Text(stringResource(Res.string.logout))
            }
            Button(
                onClick = { selected.value?.let(onSelectAccessRequest) },
                enabled = selected.value != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary,
                ),
            ) {
                Text(stringResource(Res.string.select))
            }
        }
    }
}
