/*
 * Renders the scrollable detail panel of an organization's telemedicine setup: the linked centres
 * list, a notification settings header with a configure button, and the list of e-mails registered
 * for notifications. All data and every action come from the caller through parameters and
 * callbacks; the only state kept here is the scroll state, which the content column and the
 * overlaid scrollbar share. The canEdit flag gates the configure button here and is also passed
 * down to the centres list and to each e-mail row, while isLoading drives the loading display of
 * both lists.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.configure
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

/**
 * Stateless apart from scrolling: changing any argument recomposes the panel, and user actions are
 * only reported back through the four callbacks, never applied locally.
 */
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
    onRemoveEmailNotificationRequest: (String) -> Unit
) {
    // Remembered so the scroll offset survives recomposition; the adapter is built from this same
    // state so the scrollbar thumb follows the column's offset exactly.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)

    // The Box lets the scrollbar be drawn over the scrolling column, pinned to the right edge,
    // instead of taking space in the layout.
    Box(modifier) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Receives the same isLoading flag as the e-mail section, so a single loading state
            // controls both lists.
            OrgTelemedicineCentersListView(
                modifier = Modifier.fillMaxWidth(),
                canEdit = canEdit,
                isLoading = isLoading,
                telemedicineCenters = telemedicineCenters,
                onUnlinkTelemedicineCenter = onUnlinkTelemedicineCenter,
                onLinkTelemedicineRequest = onLinkTelemedicineRequest
            )
            //Notification Settings section
            Row(
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(Res.string.notifications_text),
                    style = MaterialTheme.typography.titleMedium
                )

                // Switching on canEdit animates between an enabled button and a disabled copy of
                // it, so the layout keeps its size when permissions change.
                AnimatedContent(targetState = canEdit) {
                    if (it) {
                        TextButton(
                            onClick = onOpenNotificationSettings,
                            content = { Text(stringResource(Res.string.configure)) }
                        )
                    } else {
                        // The disabled button is wrapped with the admin-only message as the
                        // tooltip's content description, telling non-editors why the action is
                        // unavailable.
                        InpTooltipView(
                            contentDescription = stringResource(Res.string.only_admin_can_perform_this_action)
                        ) {
                            TextButton(
                                onClick = onOpenNotificationSettings,
                                enabled = false,
                                content = { Text(stringResource(Res.string.configure)) }
                            )
                        }
                    }
                }
            }
            Text(
                text = stringResource(Res.string.emails_registered_notif),
                style = MaterialTheme.typography.titleMedium
            )
            // The three-way state is derived on every recomposition, and AnimatedContent animates
            // only when the derived value changes.
            AnimatedContent(
                targetState = when {
                    // Loading is checked first, so while loading the spinner shows even if the
                    // list already holds entries; for example isLoading true with 3 e-mails gives
                    // LOADING.
                    isLoading -> ListState.LOADING
                    // Reached only when not loading, so an empty list maps to EMPTY only after
                    // loading has finished.
                    registeredEmails.isEmpty() -> ListState.EMPTY
                    else -> ListState.DATA
                }
            ) { state ->
                when (state) {
                    ListState.LOADING -> {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(32.dp))
                            // A literal ellipsis is appended to the localized text, so
                            // translations must not include their own.
                            Text(
                                text = "${stringResource(Res.string.loading_emails)}...",
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    ListState.EMPTY -> {
                        Text(
                            text = stringResource(Res.string.no_emails_found),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    ListState.DATA -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Every e-mail row is composed at once inside the outer scrolling
                            // column, so the rows scroll together with the rest of the panel; each
                            // onDelete lambda captures its own address, so the callback receives
                            // the e-mail of the row that was used.
                            registeredEmails.forEach { email ->
                                RegisteredEmailItemView(
                                    modifier = Modifier.fillMaxWidth(),
                                    canEdit = canEdit,
                                    registeredEmail = email,
                                    onDelete = {
                                        onRemoveEmailNotificationRequest(email)
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Declared after the column, so it is drawn on top of the content.
        InpScrollbarView(
            adapter = scrollAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
