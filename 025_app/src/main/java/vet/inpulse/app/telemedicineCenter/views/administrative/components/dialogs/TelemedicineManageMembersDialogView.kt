/*
 * Shows a modal dialog for telemedicine member permissions with two modes, chosen by whether
 * memberToEdit is null. With no member, it collects an email address and hands it to
 * onSendEmailRequest. With a member, it shows that member's name and email plus one chip per
 * permission, and hands the chosen permission to onChangePermission. The selection lives in a
 * MutableState owned by the dialog, which drawPermissionItems reads and writes, while
 * TelemedicineMemberPermissionChipItemView only renders one chip and reports clicks. The dialog
 * never closes itself after either callback, and the chips switch between a row and a column based
 * on the size measured by the surrounding BoxWithConstraints.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.editor_text
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.send_an_invitation_to
import zalnenex.app.generated.resources.user_permission
import zalnenex.app.generated.resources.viewer_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersPermission

/**
 * The caller picks the mode by passing memberToEdit, and each action only reports through its
 * callback, so the caller must update or remove the dialog for anything to change. The modifier
 * goes on the dialog's outer column, and the fixed height, clip and background are chained after
 * it.
 */
@Composable
fun TelemedicineManageMembersDialogView(
    modifier: Modifier = Modifier,
    memberToEdit: TelemedicineMembersItem?,
    onChangePermission: (TelemedicineMembersPermission) -> Unit,
    onSendEmailRequest: (String) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Starts empty on first composition and keeps what the user typed across recompositions; it is
    // not cleared after onSendEmailRequest fires.
    val emailState = remember { mutableStateOf("") }
    // Seeded once from memberToEdit, falling back to VIEW for a new member; because remember has
    // no key, a different memberToEdit passed later to the same composition keeps the earlier
    // selection instead of reseeding.
    val permissionState = remember {
        mutableStateOf(
            memberToEdit?.memberPermission ?: TelemedicineMembersPermission.VIEW
        )
    }

    // Both are written from the BoxWithConstraints scope below, so they hold the maximum size
    // offered to that box rather than the dialog window's own size; they read 0.dp only until that
    // scope first composes.
    val dialogWidthState = remember { mutableStateOf(0.dp) }
    val dialogHeightState = remember { mutableStateOf(0.dp) }
    val heightState = remember { mutableStateOf(0.dp) }

    // Reassigned on every recomposition: 255.dp for the invite form and 340.dp for the taller edit
    // view with avatar, name, email and chips; any content taller than this has to scroll.
    heightState.value = if (memberToEdit == null) {
        255.dp
    } else {
        340.dp
    }

    // One flag picks the mode for both the top bar actions and the body, so the two always agree.
    val isNewMember = memberToEdit == null

    // The same scroll state drives the content column and, through this adapter, the scrollbar
    // drawn over it, so the two move together.
    val scrollState = rememberScrollState()
    val rememberAdapterScroll = inpRememberScrollbarAdapter(scrollState)

    // Records the incoming constraints each time this scope composes; these values feed the 610.dp
    // checks further down.
    BoxWithConstraints {
        dialogWidthState.value = this.maxWidth
        dialogHeightState.value = this.maxHeight

        // Outside taps and back presses reach the same onDismissRequest as the close button, so
        // the caller handles all three the same way.
        Dialog(
            onDismissRequest = onDismissRequest
        ) {
            Column(
                modifier = modifier
                    .height(heightState.value)
                    .clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.surface),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TopAppBar(
                    title = { Text(stringResource(Res.string.user_permission)) },
                    navigationIcon = {
                        IconButton(
                            onClick = { onDismissRequest() }
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null)
                        }
                    },
                    actions = {
                        if (!isNewMember) {
                            // Only edit mode gets this confirm action. It passes the current chip
                            // selection even when it equals memberToEdit's permission, and the
                            // dialog stays open afterward.
                            IconButton(
                                onClick = { onChangePermission(permissionState.value) }
                            ) {
                                Icon(Icons.Default.Check, contentDescription = null)
                            }
                        }
                    }
                )
                // The Box lets the scrollbar overlay the right edge of the scrolling column
                // instead of taking width from it.
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .verticalScroll(scrollState)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (isNewMember) {
                            Text(
                                text = stringResource(Res.string.send_an_invitation_to),
                                style = MaterialTheme.typography.labelLarge
                            )
                            CustomTextField(
                                modifier = Modifier.fillMaxWidth(),
                                value = emailState.value,
                                label = stringResource(Res.string.email_text),
                                keyboardOptions = KeyboardOptions(),
                                onValueChangeRequest = {
                                    emailState.value = it
                                }
                            )
                            // Only an empty field is held back; any other text is passed on
                            // exactly as typed, and the field keeps its content afterward.
                            TextButton(
                                onClick = {
                                    if (emailState.value.isNotEmpty()) {
                                        onSendEmailRequest(emailState.value)
                                    }
                                },
                                modifier = Modifier.align(Alignment.End)
                            ) {
                                Text("AGREGAR PERMISO")
                            }
                        } else {
                            // The shadow comes before the clip in the chain, so the circular
                            // elevation shadow is drawn outside the clipped avatar area.
                            Box(
                                modifier = Modifier
                                    .shadow(4.dp, CircleShape)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primaryContainer),
                                contentAlignment = Alignment.TopCenter
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Person,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(78.dp)
                                )
                            }
                            // isNewMember being false already means memberToEdit is non-null here,
                            // but the compiler cannot see that through the separate flag, hence
                            // the safe calls with empty-string fallbacks.
                            Text(
                                text = memberToEdit?.memberName ?: "",
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text(
                                text = memberToEdit?.memberEmail ?: "",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = stringResource(Res.string.user_permission),
                                style = MaterialTheme.typography.labelLarge
                            )

                            // Large windows show the permission chips in a row, smaller ones stack them
                            AnimatedVisibility(
                                visible = dialogWidthState.value >= 610.dp && dialogHeightState.value >= 610.dp
                            ) {
                                // Chosen only when both the measured width and height are at least
                                // 610.dp. For example, 800.dp by 500.dp fails the height test and
                                // falls through to the stacked column below.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceEvenly,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    drawPermissionItems(permissionState)
                                }
                            }
                            // This is the exact negation of the row's test, so outside an
                            // animation exactly one layout is shown. While AnimatedVisibility
                            // plays its exit and enter, both can be on screen briefly, each
                            // calling drawPermissionItems on the same state.
                            AnimatedVisibility(
                                visible = !(dialogWidthState.value >= 610.dp && dialogHeightState.value >= 610.dp)
                            ) {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    drawPermissionItems(permissionState)
                                }
                            }
                        }
                    }
                    InpScrollbarView(
                        adapter = rememberAdapterScroll,
                        modifier = Modifier.align(Alignment.CenterEnd),
                        isVertical = true
                    )
                }
            }
        }
    }

}

/**
 * Emits one chip per enum entry, in declaration order, straight into the caller's Row or Column
 * scope, so the parent decides the arrangement.
 */
@Composable
private fun drawPermissionItems(permissionState: MutableState<TelemedicineMembersPermission>) {
    // Selection is single choice by comparison with the shared state. A click replaces the value,
    // and clicking the already selected chip leaves it selected because nothing toggles it off;
    // OWNER is offered alongside VIEW and EDIT.
    TelemedicineMembersPermission.entries.forEach { permission ->
        TelemedicineMemberPermissionChipItemView(
            modifier = Modifier.clip(MaterialTheme.shapes.small),
            permission = permission,
            selected = permission == permissionState.value,
            onClick = {
                permissionState.value = permission
            }
        )
    }
}

/**
 * A stateless chip that draws the label, icon and colors for one permission and reports clicks,
 * leaving selection to the caller.
 */
@Composable
fun TelemedicineMemberPermissionChipItemView(
    modifier: Modifier = Modifier,
    permission: TelemedicineMembersPermission,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // None of these when expressions has an else branch, so each is exhaustive over OWNER, VIEW
    // and EDIT; adding an enum entry stops compilation until every when gets a case.
    val chipSelectedContainer = when (permission) {
        TelemedicineMembersPermission.OWNER -> Color(0xFFCE7E00)
        TelemedicineMembersPermission.VIEW -> Color(0xFF5B5B5B)
        TelemedicineMembersPermission.EDIT -> Color(0xFF841D1D)
    }

    val chipSelectedContent = when (permission) {
        TelemedicineMembersPermission.OWNER -> Color(0xFFFFE599)
        TelemedicineMembersPermission.VIEW -> Color(0xFFEEEEEE)
        TelemedicineMembersPermission.EDIT -> Color(0xFFF8CECE)
    }

    val permissionName = when (permission) {
        TelemedicineMembersPermission.OWNER -> stringResource(Res.string.owner_text)
        TelemedicineMembersPermission.VIEW -> stringResource(Res.string.viewer_text)
        TelemedicineMembersPermission.EDIT -> stringResource(Res.string.editor_text)
    }

    val permissionIcon = when (permission) {
        TelemedicineMembersPermission.OWNER -> Icons.Default.Person
        TelemedicineMembersPermission.VIEW -> Icons.Default.Visibility
        TelemedicineMembersPermission.EDIT -> Icons.Default.Draw
    }
    // Starts from the Material defaults and overrides only what differs. Unselected chips blend
    // into the dialog surface, while selected ones take the per-permission container color and use
    // the matching content color for the label.
    val colors = FilterChipDefaults.filterChipColors()
        .copy(
            containerColor = MaterialTheme.colorScheme.surface,
            labelColor = MaterialTheme.colorScheme.onSurface,
            leadingIconColor = MaterialTheme.colorScheme.onSurface,
            selectedContainerColor = chipSelectedContainer,
            selectedLabelColor = chipSelectedContent,
            selectedLeadingIconColor = chipSelectedContent
        )
    // Icon and text sit together in the label slot, so both take the label content color and
    // switch with the selected state.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                modifier = Modifier.padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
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
        modifier = modifier,
        colors = colors
    )
}
