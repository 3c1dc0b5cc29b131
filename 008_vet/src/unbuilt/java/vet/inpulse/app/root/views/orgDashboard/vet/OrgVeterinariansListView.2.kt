/*
 * Renders an organization's veterinarians as a scrollable list of cards, each showing an avatar,
 * name, email, an owner badge and an optional edit button. The public list view creates one lazy
 * list state and hands it both to the list and to a scrollbar adapter, so the scrollbar follows
 * the list's position. Each card is drawn by the private item view. The caller's canEdit flag
 * applies to every card, and edit clicks report the veterinarian's userId back through
 * onEditUserRequest.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.general_edit
import zalnenex.app.generated.resources.user_admin

import kotlin.uuid.Uuid

import vet.inpulse.app.shared.views.AvatarWithInitials
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

/**
 * Cards appear in the order of the given list. Even an empty list still shows the scrollbar,
 * because it is always visible.
 */
@Composable
fun OrgVeterinariansListView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    veterinarians: List<IncloudOrganizationUserDTO>,
    onEditUserRequest: (id: Uuid) -> Unit,
) {
    // This one state object drives both the LazyColumn and the scrollbar adapter below. If each
    // had its own state, the scrollbar would not track the list's scrolling.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    // The Box stacks the scrollbar on top of the list. The list's end padding keeps cards out from
    // under the scrollbar.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            // Leave room at the end for the scrollbar
            modifier = Modifier.fillMaxWidth().padding(end = InpLocalScrollbarStyle.current.thickness),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by userId keeps each card's composed state, such as its AnimatedContent, tied
            // to the same veterinarian when the list changes. The LazyColumn requires keys to be
            // unique, so two entries with the same userId make it fail at runtime.
            items(
                veterinarians,
                key = { it.userId }
            ) { veterinarian ->
                VeterinarianItemView(
                    canEdit = canEdit,
                    veterinarian = veterinarian,
                    onEditUserRequest = onEditUserRequest
                )
            }
        }
        // The scrollbar is pinned to the right edge and vertically centered inside the Box.
        InpScrollbarView(
            scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )
    }
}

/**
 * Lays out one card: identity details on the left, and the badge and edit controls on the right.
 */
@Composable
private fun VeterinarianItemView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    veterinarian: IncloudOrganizationUserDTO,
    onEditUserRequest: (id: Uuid) -> Unit,
) {
    ElevatedCard(
        modifier = modifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this section all the width the trailing controls leave free. That
            // keeps the badge and button at the card's right end.
            Row(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarWithInitials(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    username = veterinarian.name
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = veterinarian.name,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = veterinarian.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the OWNER permission gets a badge, wrapped in a tooltip. Every other
                // permission value leaves this space empty.
                if (veterinarian.permission == OrganizationUserPermissionType.OWNER) {
                    InpTooltipView(
                        tooltip = stringResource(Res.string.user_admin),
                        content = {
                            Box(modifier = Modifier.padding(horizontal = 8.dp)) {
                                PermissionBadge(
                                    permission = OrganizationUserPermissionType.OWNER,
                                    buttonSize = InpButtonSize.Medium
                                )
                            }
                        }
                    )
                }
                // When canEdit changes, the edit button animates in or out instead of appearing or
                // vanishing abruptly. When canEdit is false, this slot renders nothing.
                AnimatedContent(canEdit) { editable ->
                    if (editable) {
                        // The click sends this row's userId, the same Uuid used as the list key,
                        // so the caller knows which veterinarian to edit.
                        InpTextButton(
                            variant = InpButtonVariant.Contained,
                            colorScheme = InpButtonColorScheme.Secondary,
                            text = stringResource(Res.string.general_edit),
                            onClick = { onEditUserRequest(veterinarian.userId) }
                        )
                    }
                }
            }
        }
    }
}
