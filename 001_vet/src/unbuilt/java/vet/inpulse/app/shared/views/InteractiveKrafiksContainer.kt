/*
 * Wraps a chart view in a box that opens a context menu where the user long-presses or
 * secondary-clicks, then reports which option was picked for the index under that point. A single
 * state, menuOffset, holds the press position. The index is derived from it through
 * findIndexByOffset, and the popup is drawn only while both are non-null. Choosing an option,
 * pressing Escape or dismissing the popup clears menuOffset, which hides the menu.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import vet.inpulse.app.shared.utils.clickableWithSecondary
import vet.inpulse.krafiks.KrafiksView
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * onTap is forwarded to clickableWithSecondary as given. menuOptionTextMinWidth fixes the width of
 * every option label.
 */
@Composable
fun InteractiveKrafiksContainer(
    modifier: Modifier,
    waveformApp: WaveformApp,
    chartState: WaveformViewState,
    menuOptions: List<KrafiksContainerMenuOption>,
    menuSupportText: String,
    menuOptionTextMinWidth: Dp,
    findIndexByOffset: (Offset) -> Int?,
    onKrafiksSizeChanged: (IntSize) -> Unit,
    onIndexToMenuOptionSelected: (targetId: Int, moduleId: Int) -> Unit,
    onTap: ((Offset) -> Unit)? = {},
    extraContent: @Composable (BoxScope.() -> Unit) = {}
) {
    // Null means no menu is requested. A non-null value is the press position, which is passed on
    // as the popup's offset.
    var menuOffset by remember { mutableStateOf<Offset?>(null) }
    // Keyed on menuOffset, so the derived state is rebuilt whenever the offset changes. The
    // findIndexByOffset lambda is captured when it is rebuilt, so a new lambda from the caller is
    // only used after the next offset change.
    val menuIndex by remember(menuOffset) {
        derivedStateOf { menuOffset?.let(findIndexByOffset) }
    }

    // toggles the context menu:
    // * first invocation a given offset -> displays it
    // * if a menu is already visible -> hides it
    fun toggleMenu(offset: Offset) {
        // A second trigger while the menu is open closes it rather than moving it to the new
        // position. An offset with no index shows no menu, so it counts as closed.
        menuOffset = if (menuOffset?.let(findIndexByOffset) == null) {
            // Reached when no menu is showing: either nothing was pressed yet, or the stored
            // offset resolved to no index.
            offset
        } else {
            null
        }
    }


    Box(
        modifier = modifier.clickableWithSecondary(
            key = Unit,
            onLongPress = if (NativePlatform.current is KotlinPlatform.Desktop) null else { offset -> toggleMenu(offset) },
            onSecondaryClick = { offset -> toggleMenu(offset) },
            onTap = onTap
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // The chart fills the whole box and reports every size change to onKrafiksSizeChanged.
        KrafiksView(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged(onKrafiksSizeChanged),
            waveformApp = waveformApp,
            chartState = chartState
        )

        // Drawn after the chart, so it sits above the chart in the box.
        extraContent()

        // The popup shows only when the press resolved to an index; a press that maps to no index
        // leaves menuOffset set but nothing visible, and the next long press or secondary click
        // opens the menu at its own position.
        if (menuOffset != null && menuIndex != null) {
            // focusable = true lets the popup receive key events, which the Escape handler below
            // relies on. An outside click calls onDismissRequest and clears the offset.
            Popup(
                offset = menuOffset!!.toIntOffset(),
                onDismissRequest = { menuOffset = null },
                properties = PopupProperties(
                    focusable = true
                ),
                content = {
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Min)
                            .clip(MaterialTheme.shapes.small)
                            .background(MaterialTheme.colorScheme.surface)
                            .onKeyEvent { event ->
                                // Escape closes the menu
                                if (event.key == Key.Escape) {
                                    // Returning true consumes Escape. Any other key returns false
                                    // so it keeps propagating.
                                    menuOffset = null
                                    true
                                } else {
                                    false
                                }
                            },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Non-clickable header line drawn above the options in a muted outline
                        // colour.
                        Text(
                            text = menuSupportText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.outline
                        )

                        // One clickable row per option. The column uses IntrinsicSize.Min, so its
                        // width follows its widest minimum child.
                        menuOptions.forEach { module ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // menuIndex is read at click time and passed with the
                                        // option's id. The offset is cleared afterwards, so the
                                        // menu closes even if no index is present.
                                        menuIndex?.let { onIndexToMenuOptionSelected(it, module.id) }
                                        menuOffset = null
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                module.icon()
                                // Fixed width and a single line. A title longer than
                                // menuOptionTextMinWidth is drawn past the bounds instead of being
                                // cut or ellipsized.
                                Text(
                                    text = module.title,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.width(menuOptionTextMinWidth),
                                    maxLines = 1,
                                    overflow = TextOverflow.Visible,
                                )
                            }
                        }
                    }
                }
            )
        }
    }
}

/**
 * Drops the fractional part toward zero. For example, Offset(12.7, -3.9) becomes IntOffset(12,
 * -3).
 */
private fun Offset.toIntOffset(): IntOffset = IntOffset(x.toInt(), y.toInt())
