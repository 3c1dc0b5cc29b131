/*
 * Shows an organisation's telemedicine details in one vertically scrolling column: the linked
 * centers list, a notifications header with a settings button, and the emails registered for
 * notifications, with a scrollbar overlaid on the right edge. All state is hoisted, so the caller
 * supplies the lists, the loading flag, the edit permission and the callbacks, and this code only
 * maps them to UI and forwards user actions. One isLoading flag drives both the centers section
 * and the email section, so both show their loading state together. The column and the scrollbar
 * share one scroll state through an adapter.
 */
package vet.inpulse.app.root.views.orgDashboard.telemed

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.emails_registered_notif
import zalnenex.app.generated.resources.loading_emails
import zalnenex.app.generated.resources.no_emails_found
import zalnenex.app.generated.resources.notifications_text
import zalnenex.app.generated.resources.only_admin_can_perform_this_action
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.root.views.orgDashboard.notification.RegisteredEmailItemView
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.ListState
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
fun OrgTelemedicineDetailView(
    modifier: Modifier = Modifier,
    canEdit: Boolean,
    isLoading: Boolean,
    telemedicineCenters: List<OrgTelemedicineCenter>,
    registeredEmails: List<String>,
    onUnlinkTelemedicineCenter: (Uuid) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onLinkTelemedicineRequest: () -> Unit,
    onRemoveEmailNotificationRequest: (String) -> Unit,
) {
    // The scroll state survives recomposition, and the same instance feeds both verticalScroll and
    // the scrollbar adapter, so the scrollbar thumb follows the column's real scroll position.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)
    // A Box is used so the scrollbar can be aligned over the column's right edge instead of taking
    // a slot in the column's layout.
    Box(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The centers section gets the same canEdit and isLoading values as the email section
            // below, so permissions and loading stay consistent across the whole pane.
            OrgTelemedicineCentersListView(
                modifier = Modifier.fillMaxWidth(),
                canEdit = canEdit,
                isLoading = isLoading,
                telemedicineCenters = telemedicineCenters,
                onUnlinkTelemedicineCenter = onUnlinkTelemedicineCenter,
                onLinkTelemedicineRequest = onLinkTelemedicineRequest,
            )

            // Notifications
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.notifications_text),
                    style = MaterialTheme.typography.titleMedium
                )
                // The button is animated when canEdit changes, and both branches use the same
                // settings callback. The only difference is that users who cannot edit get the
                // button wrapped in a tooltip with the admin-only message.
                AnimatedContent(targetState = canEdit) { targetCanEdit ->
                    if (targetCanEdit) {
                        TextButton(
                            onClick = onOpenNotificationSettings,
                            content = { Text("⚙️") }
                        )
                    } else {
                        InpTooltipView(
                            tooltipText = stringResource(Res.string.only_admin_can_perform_this_action),
                        ) {
                            TextButton(
                                onClick = onOpenNotificationSettings,
                                content = { Text("⚙️") }
                            )
                        }
                    }
                }
            }
            Text(
                text = stringResource(Res.string.emails_registered_notif),
                style = MaterialTheme.typography.titleMedium,
            )
            // The cases are checked in order, so loading takes priority over the list contents.
            // For example, isLoading true with three emails still gives LOADING, while isLoading
            // false with an empty list gives EMPTY.
            AnimatedContent(
                targetState = when {
                    isLoading -> ListState.LOADING
                    registeredEmails.isEmpty() -> ListState.EMPTY
                    else -> ListState.DATA
                }
            ) { state ->
                when (state) {
                    ListState.LOADING -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                            )
                            // Three dots are appended in code to the localised loading text rather
                            // than being part of the resource.
                            Text(
                                text = "${stringResource(Res.string.loading_emails)}...",
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    ListState.EMPTY -> {
                        Text(
                            text = stringResource(Res.string.no_emails_found),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    ListState.DATA -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Rows are emitted in list order without explicit keys, so duplicate
                            // addresses each get their own row. Remember is keyed on both the
                            // callback and the email, so each row's removal lambda stays the same
                            // across recompositions and is rebuilt only when either of those
                            // changes.
                            registeredEmails.forEach { email ->
                                val onRemove = remember(onRemoveEmailNotificationRequest, email) {
                                    { onRemoveEmailNotificationRequest(email) }
                                }
                                // canEdit is passed down unchanged, and the row receives a
                                // callback that takes no arguments because its email is already
                                // bound.
                                RegisteredEmailItemView(
                                    modifier = Modifier.fillMaxWidth(),
                                    canEdit = canEdit,
                                    email = email,
                                    onRemoveEmailNotificationRequest = onRemove,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The scrollbar is declared after the column, so it is drawn on top of it, and it is told
        // to consume scroll events itself.
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = scrollAdapter,
            consumeScrollEvents = true
        )
    }
}
