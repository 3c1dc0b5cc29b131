/*
 * Renders a navigation rail with one item per TelemedicineExamModules entry. It highlights the
 * entry equal to selectedExamModule and reports taps through onExamModuleSelectedChanged without
 * changing the selection itself, so the caller owns that state and must pass the new value back
 * for the highlight to move. A header menu button opens the drawer state from LocalDrawerState,
 * launched in a coroutine because opening suspends.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalDrawerState

@Composable
fun TelemedicineExamModulesView(
    modifier: Modifier = Modifier,
    selectedExamModule: TelemedicineExamModules,
    onExamModuleSelectedChanged: (TelemedicineExamModules) -> Unit
) {
    // currentOrThrow fails if no ancestor provides a drawer state, so this view must sit inside
    // that provider.
    val drawerState = LocalDrawerState.currentOrThrow
    // The scope is tied to this composition, so a pending drawer open is cancelled if the rail
    // leaves the screen.
    val scope = rememberCoroutineScope()

    // The rail's width shrinks to the minimum intrinsic width of its header and items.
    NavigationRail(
        modifier = modifier.width(IntrinsicSize.Min),
        header = {
            IconButton(
                onClick = {
                    scope.launch { drawerState.open() }
                },
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Menu,
                        contentDescription = "Menu",
                        modifier = Modifier.size(24.dp)
                    )
                }
            )
        },
        content = {
            TelemedicineExamModules.entries.forEach {
                // The title is resolved once per entry, so the icon's content description and the
                // visible label are the same text.
                val title = stringResource(resource = it.title)

                // Items follow enum declaration order, and tapping the already-selected item still
                // invokes the callback.
                NavigationRailItem(
                    selected = it == selectedExamModule,
                    onClick = {
                        onExamModuleSelectedChanged(it)
                    },
                    icon = {
                        Icon(
                            imageVector = it.icon,
                            contentDescription = title,
                            modifier = Modifier.size(24.dp)
                        )
                    },
                    label = {
                        Text(title)
                    }
                )
            }
        }
    )
}
