/*
 * Shows a header row with the title and, for admins only, a "+" invite button. Below it is a lazy
 * list of veterinarian cards with a custom scrollbar overlaid on its end edge. One LazyListState
 * drives both the list and the scrollbar adapter. Each card shows an avatar, name and email, a
 * check badge for owners, and an edit button that passes the user's id to onVetDetailsClick.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ic_edit
import zalnenex.app.generated.resources.ic_status_success
import zalnenex.app.generated.resources.user_admin
import zalnenex.app.generated.resources.veterinarians_text
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.AvatarWithInitials
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

/**
 * The organization's veterinarians under a header; admins get a "+" button to invite more, and
 * each card opens that veterinarian's details.
 */
@Composable
fun OrgVeterinarianListView(
    modifier: Modifier = Modifier,
    isAdmin: Boolean,
    items: List<IncloudOrganizationUserDTO>,
    onInviteButtonClick: () -> Unit,
    onVetDetailsClick: (Uuid) -> Unit,
) {
    // This state must be the one given to both the LazyColumn and the scrollbar adapter, or the
    // scrollbar would not follow the list.
    val lazyListState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title on the left. With SpaceBetween, the optional "+" button is pushed to the right
        // edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(Res.string.veterinarians_text),
                style = MaterialTheme.typography.titleMedium
            )
            // isAdmin gates only the invite button. The edit button on every card is shown
            // regardless.
            if (isAdmin) {
                TextButton(
                    onClick = onInviteButtonClick,
                    content = { Text("+") },
                )
            }
        }

        // The Box stacks the scrollbar over the list. The list sits at the top start, and the
        // scrollbar is aligned separately to the centre of the end edge.
        Box(contentAlignment = Alignment.TopStart) {
            // The end padding equals the scrollbar thickness so the overlaid scrollbar never
            // covers the cards.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = inpLocalScrollbarStyle.current.thickness),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by userId. Compose requires these keys to be unique, so two
                // entries with the same userId throw. The key also keeps each card's identity when
                // the list reorders.
                items(items, key = { it.userId }) { veterinarian ->
                    OrgVeterinarianItemView(
                        modifier = Modifier.fillMaxWidth(),
                        veterinarian = veterinarian,
                        onVetDetailsClick = onVetDetailsClick,
                    )
                }
            }
            // Reads positions through the adapter built from lazyListState. Its thickness is the
            // end padding reserved on the list.
            InpScrollbarView(
                adapter = adapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/**
 * One veterinarian card. A left block with avatar, name and email takes the free width, and a
 * right block holds the owner badge and the edit button.
 */
@Composable
private fun OrgVeterinarianItemView(
    modifier: Modifier = Modifier,
    veterinarian: IncloudOrganizationUserDTO,
    onVetDetailsClick: (Uuid) -> Unit,
) {
    // The card gets the caller's modifier. The list passes fillMaxWidth, so every card spans the
    // row.
    ElevatedCard(modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this block all the width not used by the right-hand icons, which
            // keeps the icons at the card's end.
            Row(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar's initials come from the same full name shown next to it.
                AvatarWithInitials(fullName = veterinarian.name)
                Column {
                    // No maxLines is set, so a long name wraps onto more lines. The ellipsis
                    // applies only when the text runs out of available height.
                    Text(
                        text = veterinarian.name,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The email uses the muted onSurfaceVariant colour and a smaller style under
                    // the name.
                    Text(
                        text = veterinarian.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only OWNER permission gets the check icon. Its tooltip shows the user_admin
                // text.
                if (veterinarian.permission == OrganizationUserPermissionType.OWNER) {
                    InpTooltipView(contentDescription = stringResource(Res.string.user_admin)) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_status_success),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // Passes userId, the same id used as the list key, to the caller.
                IconButton(onClick = { onVetDetailsClick(veterinarian.userId) }) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_edit),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}
