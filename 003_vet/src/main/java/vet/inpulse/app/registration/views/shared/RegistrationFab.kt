/*
 * Builds the registration floating action button and the column of small option buttons shown in
 * its popup. MainRegistrationFab rotates its plus icon according to the expanded flag and anchors
 * a transparent DropdownMenu whose content comes from the popup slot. CreateNewEntityDropdown is
 * content for that slot: it turns each CreateNewEntityOption into a small button that reports the
 * chosen option. The caller owns the expanded flag and toggles it through onClick, which also
 * handles dismissal.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add_icon_description
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.theme.AppTheme

/**
 * Empty popup slot: the dropdown opens with no content.
 */
val registrationFabEmpty: @Composable () -> Unit = {}

/**
 * A start-aligned option list whose selection handler is a remembered no-op, so picking an option
 * has no effect beyond the click itself.
 */
val registrationFabDropdown: @Composable () -> Unit = {
    CreateNewEntityDropdown(
        horizontalAlignment = Alignment.Start,
        onCreateNewEntityOptionSelected = remember { { _ -> } },
    )
}

@Composable
internal fun CreateNewEntityDropdown(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal,
    reverse: Boolean = false,
    iconSize: Dp = 24.dp,
    onCreateNewEntityOptionSelected: (CreateNewEntityOption) -> Unit
) {
    // Remembered per reverse flag; when the flag is true the enum entries are listed last to
    // first.
    val entityList = remember(reverse) {
        if (reverse) CreateNewEntityOption.entries.reversed() else CreateNewEntityOption.entries
    }
    Column(
        modifier = modifier.padding(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = horizontalAlignment
    ) {
        // One small button per option, using the option's own container and content colours and a
        // flat 2.dp elevation for every interaction state.
        entityList.forEach { entity ->
            SmallFloatingActionButton(
                onClick = { onCreateNewEntityOptionSelected(entity) },
                containerColor = entity.containerColor(),
                contentColor = entity.contentColor(),
                elevation = FloatingActionButtonDefaults.elevation(2.dp, 2.dp, 2.dp, 2.dp),
            ) {
                // Start-aligned menus lay the row out left-to-right, otherwise it is mirrored
                val layoutDirection =
                    if (horizontalAlignment == Alignment.Start) LayoutDirection.Ltr
                    else LayoutDirection.Rtl
                // With Rtl, the Start-arranged row places the icon on the right and the label to
                // its left, so the icon sits on the same edge as the column's alignment.
                CompositionLocalProvider(
                    LocalLayoutDirection provides layoutDirection
                ) {
                    Row(
                        modifier = Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start)
                    ) {
                        // An option may supply a drawable resource, a vector, both or neither;
                        // each one that is present is drawn at iconSize.
                        entity.drawable?.let {
                            Icon(
                                painter = painterResource(it),
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )
                        }
                        entity.vector?.let {
                            Icon(
                                imageVector = it,
                                contentDescription = null,
                                modifier = Modifier.size(iconSize)
                            )
                        }
                        // A missing label renders as an empty Text, so the row still keeps its
                        // icon spacing.
                        Text(
                            text = entity.label?.let { stringResource(it) } ?: ""
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MainRegistrationFab(
    modifier: Modifier = Modifier,
    expanded: Boolean,
    onClick: () -> Unit = {},
    popup: @Composable () -> Unit = {},
) {
    // Animates from 0 to 45 degrees over 250 ms when expanded, turning the plus into a cross, and
    // back again when collapsed.
    val rotationAngle by animateFloatAsState(
        targetValue = if (expanded) 45f else 0f,
        animationSpec = tween(
            durationMillis = 250,
            easing = FastOutSlowInEasing
        ),
        label = "mainRegistrationFabRotationAngle"
    )
    FloatingActionButton(
        onClick = onClick,
        modifier = modifier.testTag("mainFabTestTag")
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(Res.string.add_icon_description),
            modifier = Modifier
                .rotate(rotationAngle)
                .size(32.dp)
        )
        val scrollState = rememberScrollState()
        // Anchored inside the FAB so the menu opens from it; dismissal by back press or outside
        // click calls onClick, so the caller's toggle closes the menu. The transparent container,
        // zero elevation and disabled clipping leave only the popup content visible and let it
        // extend past the window bounds.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onClick() },
            modifier = Modifier,
            offset = DpOffset.Zero,
            scrollState = scrollState,
            properties = PopupProperties(
                focusable = true,
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                clippingEnabled = false
            ),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            popup()
        }
    }
}

/**
 * Preview of the option list in the app theme with a no-op handler.
 */
@Preview
@Composable
fun CreateNewEntityDropdownPreview() {
    AppTheme {
        CreateNewEntityDropdown(
            horizontalAlignment = Alignment.Start,
            onCreateNewEntityOptionSelected = { }
        )
    }
}
