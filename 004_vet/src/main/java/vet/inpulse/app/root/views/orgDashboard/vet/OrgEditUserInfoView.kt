/*
 * Renders the screen for editing one organization member's access level, plus a separate card for
 * confirming that member's removal. The edit view shows a centered header with avatar, name and
 * email, a segmented selector with one button per OrganizationUserPermissionType entry, a save
 * button and a remove button. All state except scroll position is hoisted: the caller passes
 * draftPermission, hasChanges and isLoading in and gets choices back through callbacks. A null
 * draftPermission means the level is not yet known, and isLoading disables the edit controls while
 * a request runs.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.access_level
import zalnenex.app.generated.resources.admin_description
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.role_admin
import zalnenex.app.generated.resources.role_user
import zalnenex.app.generated.resources.save_changes
import zalnenex.app.generated.resources.user_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

/**
 * The outer Box lets the scrollbar sit over the right edge of the scrolling column. The selector
 * changes nothing itself: a tap goes to onPermissionSelected, and only a new draftPermission from
 * the caller moves the selection.
 */
@Composable
fun OrgEditUserInfoView(
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    veterinarianUiModel: OrgVeterinarianUiModel,
    draftPermission: OrganizationUserPermissionType?,
    hasChanges: Boolean,
    onPermissionSelected: (OrganizationUserPermissionType) -> Unit,
    onSaveRequest: () -> Unit,
    onRemoveVet: () -> Unit,
) {
    // A single scroll state is shared by the column's verticalScroll and the scrollbar adapter, so
    // the thumb tracks the real content position; rememberScrollState keeps it across
    // recompositions.
    val scrollState = rememberScrollState()

    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    // The caller's modifier goes to the inner Column, not this Box, so sizing and padding apply to
    // the scrolling content only.
    Box {
        Column(
            modifier = modifier
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UserInfoHeader(
                name = veterinarianUiModel.name,
                email = veterinarianUiModel.email
            )

            HorizontalDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(Res.string.access_level),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )

                // Null is treated as "not loaded yet", so a spinner replaces the selector and its
                // description.
                if (draftPermission != null) {
                    PermissionSelector(
                        currentPermission = draftPermission,
                        onPermissionSelected = onPermissionSelected,
                        enabled = !isLoading
                    )

                    // Only OWNER gets the admin description; every other permission value falls
                    // back to the user description.
                    Text(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        text = if (draftPermission == OrganizationUserPermissionType.OWNER)
                            stringResource(Res.string.admin_description)
                        else stringResource(Res.string.user_description),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp)
                    )
                }

                // Save needs all three conditions. With a non-null draft, hasChanges true and
                // isLoading false it is enabled; a null draft, an unchanged draft or a running
                // request each disable it. This also blocks a second save while one is in flight.
                Button(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .align(Alignment.CenterHorizontally),
                    onClick = onSaveRequest,
                    enabled = draftPermission != null && hasChanges && !isLoading
                ) {
                    // While loading, a small spinner in the onPrimary colour appears before the
                    // label; the label stays visible because the spinner is not an else branch.
                    if (isLoading)
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    Text(text = stringResource(Res.string.save_changes))
                }

                Spacer(modifier = Modifier.height(32.dp))

                // Removal only calls onRemoveVet. No confirmation happens inside this view, and
                // the button is disabled while a request is running.
                OutlinedButton(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onClick = onRemoveVet,
                    enabled = !isLoading,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.errorContainer,
                        containerColor = MaterialTheme.colorScheme.onErrorContainer
                    )
                ) {
                    Text("Удалить пользователя")
                }
            }
        }

        // The scrollbar is pinned to the vertical centre of the Box's right edge and is driven by
        // the same scroll state as the column.
        InpScrollbarView(adapterScroll, modifier = Modifier.align(Alignment.CenterEnd), isVertical = true)
    }
}

/**
 * Stacks the avatar, a bold headline name and a muted email, all centered, with 8 dp between
 * items.
 */
@Composable
private fun UserInfoHeader(
    name: String,
    email: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The full name is passed as is; any shortening to letters happens inside the
        // avatar.
        VetAvatar(
            modifier = Modifier.padding(bottom = 8.dp),
            fullName = name,
            size = 80.dp
        )

        Text(
            text = name,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Text(
            text = email,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds one segmented button per enum entry, in declaration order. index and count come from the
 * same entries list, so itemShape rounds only the outer corners of the first and last buttons.
 * Only OWNER gets the admin label and icon; every other entry gets the user label and person icon.
 */
@Composable
private fun PermissionSelector(
    currentPermission: OrganizationUserPermissionType,
    enabled: Boolean,
    onPermissionSelected: (OrganizationUserPermissionType) -> Unit
) {
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        OrganizationUserPermissionType.entries.forEachIndexed { index, level ->
            val isSelected = currentPermission == level
            val label = if (level == OrganizationUserPermissionType.OWNER)
                stringResource(Res.string.role_admin) else
                stringResource(Res.string.role_user)

            val icon = if (level == OrganizationUserPermissionType.OWNER)
                Icons.Outlined.AdminPanelSettings else Icons.Outlined.Person

            SegmentedButton(
                selected = isSelected,
                onClick = { onPermissionSelected(level) },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = OrganizationUserPermissionType.entries.size
                ),
                enabled = enabled,
                label = { Text(label) },
                icon = {
                    if (isSelected) {
                        Icon(
                            imageVector = Icons.Outlined.Check,
                            contentDescription = "Selected level"
                        )
                    } else {
                        Icon(imageVector = icon, contentDescription = null)
                    }
                }
            )
        }
    }
}

/**
 * A stateless card with a caller-supplied title, a fixed cancel label and a caller-supplied
 * confirm label. Unlike the edit view, it has no loading flag, so both buttons are always enabled.
 */
@Composable
fun RemoveUserFromOrgConfirmationView(
    modifier: Modifier = Modifier,
    title: String,
    buttonTitle: String,
    onCancelRemoveUserRequest: () -> Unit,
    onConfirmRemoveUserRequest: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title)
            // Arrangement.End pushes both buttons to the right, with cancel first and an 8 dp gap,
            // so confirm sits at the far edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onCancelRemoveUserRequest) {
                    Text(
                        text = stringResource(Res.string.cancel),
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The confirm label is drawn explicitly in onPrimary and bold, matching the filled
                // button's container colour from the theme.
                Button(onClick = onConfirmRemoveUserRequest) {
                    Text(
                        text = buttonTitle,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
    }
}
