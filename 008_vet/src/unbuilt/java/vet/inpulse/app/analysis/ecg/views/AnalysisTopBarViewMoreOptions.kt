/*
 * Shows a three-dot icon next to a dropdown menu with two actions: toggling dark theme and
 * generating a PDF. The caller owns the menu's open state as a MutableState. This code only reads
 * that state to decide whether the menu is expanded, and sets it to false on dismiss or after
 * either action. Each action's callback runs before the menu closes.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.generate_pdf
import org.jetbrains.compose.resources.painterResource

@Composable
fun AnalysisTopBarViewMoreOptions(
    defaultColor: Color,
    isMoreOptionsVisible: MutableState<Boolean>,
    onToggleDarkThemeRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    isDarkMode: Boolean,
    generatingPdf: Boolean
) {
    // The icon has no click handler of its own, so the caller must set isMoreOptionsVisible to
    // true to open the menu. With a null contentDescription, accessibility services get no label.
    Icon(
        imageVector = Icons.Default.MoreHoriz,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = defaultColor,
    )

    // Each lambda is wrapped in remember, keyed on the state object and any callback it calls, so
    // the same instance is reused across recompositions until one of those keys changes.
    DropdownMenu(
        expanded = isMoreOptionsVisible.value,
        onDismissRequest = remember(isMoreOptionsVisible) {
            { isMoreOptionsVisible.value = false }
        }
    ) {

        DropdownMenuItem(
            text = darkThemeItemText(isDarkMode),
            leadingIcon = itemLeadingIcon(defaultColor),
            onClick = remember(onToggleDarkThemeRequest, isMoreOptionsVisible) {
                {
                    // The callback runs first and the menu closes afterwards, so if the callback
                    // throws, the menu stays open.
                    onToggleDarkThemeRequest()
                    isMoreOptionsVisible.value = false
                }
            }
        )

        DropdownMenuItem(
            text = { Text("Generate PDF") },
            leadingIcon = {
                // While a PDF is being generated, show a spinner instead of the icon
                if (generatingPdf) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = defaultColor
                    )
                } else {
                    Icon(
                        painter = painterResource(Res.drawable.generate_pdf),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = defaultColor,
                    )
                }
            },
            onClick = remember(onGeneratePdfRequest, isMoreOptionsVisible) {
                {
                    // The item is not disabled while generatingPdf is true, so each click calls
                    // onGeneratePdfRequest again and closes the menu.
                    onGeneratePdfRequest()
                    isMoreOptionsVisible.value = false
                }
            }
        )
    }
}
