/*
 * Renders a tappable row showing the current value, with an optional leading icon and an arrow
 * that rotates while open, plus a popup menu listing every item. Tapping the row toggles the menu
 * when enabled; picking an item reports it through onItemSelected and closes the menu, while
 * dismissing also scrolls back to the top. The menu's column measures its own natural height,
 * which feeds a height capped at menuMaxHeight, and that height also sizes the custom scrollbar
 * drawn along the column's right edge.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The label only displays value and never changes it itself, so the caller must pass the selected
 * item back as the new value for the row to update; value need not appear in items.
 */
@Composable
fun <T> GenericListDropdownMenu(
    modifier: Modifier = Modifier,
    labelModifier: Modifier = Modifier,
    shapeModifier: Modifier = Modifier,
    contentColor: Color = Color.Unspecified,
    value: T,
    items: List<T>,
    enabled: Boolean = true,
    menuMaxHeight: Dp = 250.dp,
    leadingIcon: (@Composable RowScope.(Color) -> Unit)? = null,
    getItemText: @Composable (T) -> String = { it.toString() },
    onItemSelected: (T) -> Unit
) {
    // Set by the row tap, and cleared both by dismissal and by choosing an item.
    var expanded by remember { mutableStateOf(false) }
    // Shared by the column's verticalScroll and the scrollbar adapter, so the bar follows the
    // list's offset.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // altezza reale del contenuto (Column) in px
    var contentHeightPx by remember { mutableStateOf(0) }
    // Turns the arrow from 0 to 180 degrees over 250 ms each time expanded flips, and back again
    // on close.
    val iconRotate by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        animationSpec = tween(durationMillis = 250, easing = FastOutSlowInEasing),
        label = ""
    )

    // altezza del menu = min(contenuto reale, limite)
    val menuHeightDp by remember(contentHeightPx, menuMaxHeight, density) {
        // Stays null until the column reports a height, so the first layout falls back to
        // heightIn. For example, 400 px at density 2 gives 200 dp, kept under a 250 dp limit,
        // while 1000 px gives 500 dp and is capped to 250 dp.
        derivedStateOf {
            if (contentHeightPx <= 0) null
            else minOf(with(density) { contentHeightPx.toDp() }, menuMaxHeight)
        }
    }

    // Before the first measurement, the scrollbar takes the full limit.
    val scrollbarHeight: Dp = menuHeightDp ?: menuMaxHeight

    Box(
        modifier = modifier.pointerInput(enabled) { detectTapGestures(onTap = { if(enabled) expanded = !expanded }) }
    ) {
        Row(
            modifier = shapeModifier.padding(start = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon receives contentColor so it can match the label and arrow tint.
            leadingIcon?.invoke(this, contentColor)

            Text(
                text = getItemText(value),
                modifier = labelModifier,
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )

            Icon(
                imageVector = Icons.Outlined.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier
                    .rotate(iconRotate),
                tint = contentColor
            )
        }

        // scrollTo is a suspend call, so dismissal launches it in the remembered scope to reset
        // the list for the next opening.
        DropdownMenu(
            expanded,
            onDismissRequest = {
                expanded = false
                scope.launch { scrollState.scrollTo(0) }
            },
        ) {
            // Once measured, the box takes the capped content height exactly; otherwise it only
            // limits its height to menuMaxHeight.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(menuHeightDp?.let { Modifier.height(it) } ?: Modifier.heightIn(max = menuMaxHeight))
            ) {
                // The end padding reserves the scrollbar's thickness so items are not drawn under
                // it. Inside verticalScroll, the measured height is the full content height, not
                // the visible viewport.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(scrollState)
                        .padding(end = inpLocalScrollbarStyle.current.thickness)
                        .onGloballyPositioned { coords ->
                            // altezza naturale del contenuto
                            contentHeightPx = coords.size.height
                        }
                ) {
                    // Choosing an item reports it and then closes the menu, but unlike dismissal
                    // this path does not reset the scroll position.
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(text = getItemText(item), style = MaterialTheme.typography.bodyMedium) },
                            onClick = {
                                onItemSelected(item)
                                expanded = false
                            }
                        )
                    }
                }

                // Sits at the end edge, inside the space the padding frees, sized to the menu
                // height.
                InpScrollbarView(
                    adapterScroll,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .height(scrollbarHeight),
                    isVertical = true
                )
            }
        }
    }
}
