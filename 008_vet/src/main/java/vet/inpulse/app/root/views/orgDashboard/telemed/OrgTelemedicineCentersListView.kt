/*
 * Shows an organization's linked telemedicine centers, with controls to link new ones and unlink
 * existing ones. The public composable draws a header with a "+" button, then picks a loading,
 * empty or data state from the loading flag and the list. Each center in the data state is drawn
 * by the private item composable. Neither composable keeps state of its own: the caller owns the
 * list, the loading flag and the edit permission, and carries out link and unlink requests through
 * the two callbacks.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.linked_centers
import zalnenex.app.generated.resources.loading_centers
import zalnenex.app.generated.resources.no_telemedicine_centers_linked_to_this_org
import zalnenex.app.generated.resources.only_admin_can_perform_this_action
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.ListState

/**
 * canEdit decides whether the header's "+" button is enabled and whether each item shows its "-"
 * button. onLinkTelemedicineRequest is passed straight to the button and takes no argument.
 * onUnlinkTelemedicineCenter is handed down to every item, which calls it with that center's id.
 */
@Composable
fun OrgTelemedicineCentersListView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    isLoading: Boolean,
    telemedicineCenters: List<OrgTelemedicineCenter>,
    onUnlinkTelemedicineCenter: (Uuid) -> Unit,
    onLinkTelemedicineRequest: () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(Res.string.linked_centers),
                style = MaterialTheme.typography.titleMedium
            )
            // Keying AnimatedContent on canEdit animates the swap between the enabled button and
            // the disabled, tooltip-wrapped one when the permission changes while the view is on
            // screen.
            AnimatedContent(
                targetState = canEdit,
                content = {
                    if (it) {
                        TextButton(
                            content = { Text(text = "+") },
                            onClick = onLinkTelemedicineRequest,
                        )
                    } else {
                        // Without edit rights, the same "+" button is still rendered but disabled.
                        // It is wrapped in a tooltip carrying the admin-only message.
                        InpTooltipView(
                            contentDescription = stringResource(Res.string.only_admin_can_perform_this_action),
                            content = {
                                TextButton(
                                    content = { Text(text = "+") },
                                    onClick = onLinkTelemedicineRequest,
                                    enabled = false,
                                )
                            }
                        )
                    }
                }
            )
        }
        // The state is worked out again on each recomposition, and AnimatedContent animates only
        // when the resulting ListState changes.
        AnimatedContent(
            targetState = when {
                // The spinner appears only while nothing is loaded yet. For example, isLoading =
                // true with three centers already known gives DATA, so the old list stays visible
                // during a refresh.
                isLoading && telemedicineCenters.isEmpty() -> ListState.LOADING
                // Reached only when the first branch failed, so an empty list here means loading
                // has finished. For example, isLoading = false with zero centers gives EMPTY.
                telemedicineCenters.isEmpty() -> ListState.EMPTY
                else -> ListState.DATA
            },
            content = { targetState ->
                when (targetState) {
                    // The "..." suffix is appended in code, so the loading_centers string itself
                    // should not end with one.
                    ListState.LOADING -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp))
                            Text(
                                text = "${stringResource(Res.string.loading_centers)}...",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    ListState.EMPTY -> {
                        Text(
                            text = stringResource(Res.string.no_telemedicine_centers_linked_to_this_org),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Uses the telemedicineCenters parameter captured from the outer scope rather
                    // than anything tied to the animated state. During a transition, the outgoing
                    // content therefore also draws the current list.
                    ListState.DATA -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Every center is composed at once in a plain Column, not a lazy list,
                            // and in the order the caller provides.
                            telemedicineCenters.forEach { telemedicine ->
                                TelemedicineCenterItemView(
                                    modifier = Modifier.fillMaxWidth(),
                                    canEdit = canEdit,
                                    telemedicineCenter = telemedicine,
                                    onUnlinkTelemedicineCenter = onUnlinkTelemedicineCenter
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Draws one center as a card holding an icon, the center's name and, when editing is allowed, a
 * "-" button. That button calls the unlink callback with this center's id.
 */
@Composable
private fun TelemedicineCenterItemView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    telemedicineCenter: OrgTelemedicineCenter,
    onUnlinkTelemedicineCenter: (Uuid) -> Unit,
) {
    ElevatedCard(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the icon and name all leftover width, which pushes the "-" button
            // to the card's end edge.
            Row(
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null because the icon is decorative; the name next to it
                // carries the meaning.
                Icon(imageVector = Icons.Default.SettingsSystemDaydream, contentDescription = null)
                Text(
                    text = telemedicineCenter.name,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Unlike the header, nothing is drawn when canEdit is false: no disabled button and no
            // tooltip. The card then holds only the icon and name, and the button animates in or
            // out when the permission changes.
            AnimatedContent(
                targetState = canEdit,
                content = {
                    if (it) {
                        TextButton(
                            content = { Text(text = "-") },
                            onClick = { onUnlinkTelemedicineCenter(telemedicineCenter.id) }
                        )
                    }
                }
            )
        }
    }
}
