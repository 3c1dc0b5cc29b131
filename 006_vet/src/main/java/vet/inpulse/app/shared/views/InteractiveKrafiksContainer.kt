/*
 * Wraps a Krafiks waveform view in a box that reports taps and can show a popup menu anchored
 * where the user clicked. A tap or secondary click stores its position in local state, and the
 * index under that position is derived through findIndexByOffset; the popup appears only when both
 * are non-null. Choosing an option sends the index and the option id to
 * onIndexToMenuOptionSelected and clears the anchor, as do popup dismissal and the Escape key.
 * Chart size changes go to the caller, and extra content is drawn over the chart.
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
import androidx.compose.runtime.rememberUpdatedState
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
import vet.inpulse.krafiks.KrafiksViewWithCompose
import vet.inpulse.krafiks.WaveformApp
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

@Composable
fun InteractiveKrafiksContainer(
    modifier: Modifier,
    waveformApp: WaveformApp,
    chartState: WaveformViewState,
    menuOptions: List<KrafiksContainerMenuOption>,
    menuSupportText: String,
    menuOptionTextMinWidth: Dp,
    showFps: Boolean,
    findIndexByOffset: (Offset) -> Int?,
    onKrafiksSizeChanged: (IntSize) -> Unit,
    onIndexToMenuOptionSelected: (Int, Int) -> Unit,
    onTap: ((Offset) -> Unit)? = {},
    extraContent: @Composable BoxScope.() -> Unit = {}
) {
    // Anchor of the menu in the Box's coordinates. Null means closed, and it is the only state
    // that controls whether the menu is visible.
    var showMenuAtOffset by remember { mutableStateOf<Offset?>(null) }
    // Recomputed whenever the anchor changes, using the lookup function from that composition. For
    // example, an anchor at (120, 40) for which the lookup returns 3 gives clickedIndex 3, and a
    // null anchor gives null.
    val clickedIndex by remember(showMenuAtOffset) {
        derivedStateOf { showMenuAtOffset?.let(findIndexByOffset) }
    }

    // Decides whether a primary tap may open the menu.
    val isDesktop = NativePlatform.current is KotlinPlatform.Desktop
    // toggleMenu and the gesture lambdas are remembered once. These wrappers let them call the
    // caller's latest lambdas rather than the ones from the first composition.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentFindIndexByOffset by rememberUpdatedState(findIndexByOffset)
    // Opens the menu at the offset when closed and closes it when open. An anchor with no index
    // shows no menu, so it counts as closed.
    val toggleMenu: (Offset) -> Unit = remember {
        { offset ->
            showMenuAtOffset =
                if (showMenuAtOffset?.let(currentFindIndexByOffset) == null) offset else null
        }
    }

    // Children stack in order: the chart fills the box, extraContent draws over it, and the popup
    // comes last.
    Box(
        // On desktop only the secondary click opens the menu; elsewhere a primary click toggles it
        // as well. Primary taps are always reported through onTap.
        modifier = modifier.clickableWithSecondary(
            onDoubleTap = {},
            onLongPress = {},
            onTap = { offset ->
                if (!isDesktop) toggleMenu(offset)
                currentOnTap?.invoke(offset)
            },
            onSecondaryTap = toggleMenu,
        )
    ) {
        // Fills the box, so each size change passed to onKrafiksSizeChanged matches the area where
        // taps are measured.
        KrafiksViewWithCompose(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged(onKrafiksSizeChanged),
            app = waveformApp,
            state = chartState,
            showFps = showFps
        )
        // Drawn after the chart so it appears on top.
        extraContent()

        // An anchor whose lookup gives no index stays set but shows nothing. toggleMenu treats it
        // as closed, so the next tap replaces it.
        showMenuAtOffset?.let { anchor ->
            if (clickedIndex != null) {
                // The offset is relative to the Box. By default, clicks outside the popup and back
                // presses call onDismissRequest. Focusability lets key events reach the column's
                // onKeyEvent.
                Popup(
                    offset = anchor.toIntOffset(),
                    onDismissRequest = { showMenuAtOffset = null },
                    properties = PopupProperties(focusable = true),
                ) {
                    // IntrinsicSize.Min sizes the column to its widest child's minimum width. The
                    // fillMaxWidth rows then share one width, so each row is clickable across its
                    // full width.
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Min)
                            .clip(MaterialTheme.shapes.small)
                            .background(
                                MaterialTheme.colorScheme.surface
                            )
                            .onKeyEvent(remember {
                                { event ->
                                    // Escape closes the menu
                                    if (event.key == Key.Escape) {
                                        showMenuAtOffset = null
                                        // Returning true consumes Escape so it goes no further.
                                        true
                                    } else {
                                        // Other keys are not handled here.
                                        false
                                    }
                                }
                            })
                    ) {
                        Text(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            text = menuSupportText,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.outline
                        )
                        // Options appear in list order. Each row reports its own option.id.
                        menuOptions.forEach { option ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The index is read when the row is clicked. The menu
                                        // closes whether or not an index is present.
                                        clickedIndex?.let { index ->
                                            onIndexToMenuOptionSelected(index, option.id)
                                        }
                                        showMenuAtOffset = null
                                    }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                option.icon()
                                // With a fixed width, maxLines 1 and visible overflow, a longer
                                // title draws past its width instead of being cut or wrapped.
                                Text(
                                    modifier = Modifier
                                        .width(menuOptionTextMinWidth),
                                    text = option.title,
                                    style = MaterialTheme.typography.bodySmall,
                                    overflow = TextOverflow.Visible,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts each coordinate with toInt, which truncates toward zero. For example, (12.7, 30.2)
 * becomes (12, 30).
 */
private fun Offset.toIntOffset(): IntOffset = IntOffset(x.toInt(), y.toInt())
