/*
 * Shows a modal dialog for inviting a telemedicine member or editing an existing member's
 * permission, with a row of chips to pick the permission. The outer composable owns the email text
 * and the chosen permission, records the available width and height from BoxWithConstraints, and
 * passes all of it, with the callbacks unchanged, to TelemedicineManageMembersDialogContent inside
 * a Dialog. The chip row is handed over as a lambda, so the content composable decides where it
 * appears. Each chip is drawn by TelemedicineMemberPermissionChipItemView, which maps a permission
 * to its colors, label and icon.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.editor_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.viewer_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersPermission

@Composable
fun TelemedicineManageMembersDialogView(
    modifier: Modifier = Modifier,
    memberToEdit: TelemedicineMembersItem?,
    onChangePermission: (TelemedicineMembersPermission) -> Unit,
    onSendEmailRequest: (String) -> Unit,
    onDismissRequest: () -> Unit
) {
    val emailState = remember { mutableStateOf("") }
    // Starts from the edited member's permission, or VIEW when adding a new member. The remember
    // has no key, so if memberToEdit changes while the dialog stays composed, the chosen
    // permission is not reset.
    val permissionState = remember { mutableStateOf(memberToEdit?.memberPermission ?: TelemedicineMembersPermission.VIEW) }

    @Composable
    fun drawPermissionItems() {
        // Draws one chip per enum entry in declaration order. Because selection compares each
        // entry with the single state value, exactly one chip is highlighted at a time.
        TelemedicineMembersPermission.entries.forEach {
            // The click lambda is remembered per ordinal, so each chip keeps the same instance
            // across recompositions. Clicking only updates the local state and does not call
            // onChangePermission here.
            TelemedicineMemberPermissionChipItemView(
                modifier = Modifier.clip(shape = MaterialTheme.shapes.small),
                permission = it,
                selected = it == permissionState.value,
                onClick = remember(key1 = it.ordinal) { { permissionState.value = it } }
            )
        }
    }

    // The width and height hold 0.dp until BoxWithConstraints runs below and overwrites them on
    // every composition.
    val dialogWidthState = remember { mutableStateOf(0.dp) }
    val dialogHeightState = remember { mutableStateOf(0.dp) }
    val heightState = remember { mutableStateOf(0.dp) }
    // This is reassigned on every recomposition, not only once. It is 255.dp when adding a member
    // (memberToEdit is null) and 340.dp when editing one.
    heightState.value = if (memberToEdit == null) 255.dp else 340.dp
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

    BoxWithConstraints {
        // The measured limits are written into state during composition. The dialog content reads
        // these values and never measures them itself.
        dialogWidthState.value = maxWidth
        dialogHeightState.value = maxHeight

        Dialog(
            onDismissRequest = onDismissRequest
        ) {
            // Most arguments are positional, so this list must stay in the same order as the
            // content's parameters. isNewMember is true exactly when memberToEdit is null.
            TelemedicineManageMembersDialogContent(
                modifier,
                heightState,
                onDismissRequest,
                isNewMember = memberToEdit == null,
                onChangePermission,
                permissionState,
                scrollState,
                rememberAdapterScroll,
                onSendEmailRequest,
                memberToEdit,
                emailState,
                dialogWidthState,
                dialogHeightState,
                permissionItems = { drawPermissionItems() }
            )
        }
    }
}

@Composable
fun TelemedicineMemberPermissionChipItemView(
    modifier: Modifier = Modifier,
    permission: TelemedicineMembersPermission,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Each when covers all three permissions with no else branch. Adding a new permission
    // therefore forces every one of these mappings to be updated before the code compiles.
    val chipContainerColor = when(permission){
        TelemedicineMembersPermission.OWNER -> Color(0xFFCE7E00)
        TelemedicineMembersPermission.VIEW -> Color(0xFF5B5B5B)
        TelemedicineMembersPermission.EDIT -> Color(0xFF841D1D)
    }

    val chipContentColor = when(permission){
        TelemedicineMembersPermission.OWNER -> Color(0xFFFFE599)
        TelemedicineMembersPermission.VIEW -> Color(0xFFEEEEEE)
        TelemedicineMembersPermission.EDIT -> Color(0xFFF8CECE)
    }

    val permissionName = when(permission){
        TelemedicineMembersPermission.OWNER -> stringResource(Res.string.owner_text)
        TelemedicineMembersPermission.VIEW -> stringResource(Res.string.viewer_text)
        TelemedicineMembersPermission.EDIT -> stringResource(Res.string.editor_text)
    }

    val permissionIcon = when(permission){
        TelemedicineMembersPermission.OWNER -> Icons.Default.Person
        TelemedicineMembersPermission.VIEW -> Icons.Default.Visibility
        TelemedicineMembersPermission.EDIT -> Icons.Default.Draw
    }

    // Unselected chips all use the theme surface colors. Only a selected chip takes its
    // permission-specific container color and content color, which applies to both the label and
    // the icon.
    val colors = FilterChipDefaults.filterChipColors().copy(
        containerColor = MaterialTheme.colorScheme.surface,
        labelColor = MaterialTheme.colorScheme.onSurface,
        leadingIconColor = MaterialTheme.colorScheme.onSurface,
        selectedContainerColor = chipContainerColor,
        selectedLabelColor = chipContentColor,
        selectedLeadingIconColor = chipContentColor
    )

    FilterChip(
        modifier = modifier,
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The icon has no content description because the text beside it already names the
                // permission.
                Icon(
                    imageVector = permissionIcon,
                    contentDescription = null
                )
                Text(
                    text = permissionName,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        colors = colors
    )
}
