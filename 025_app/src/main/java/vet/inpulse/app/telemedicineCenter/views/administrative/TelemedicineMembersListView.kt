/*
 * Renders the administrative list of telemedicine members as a table under an add-member button.
 * TelemedicineMembersListView places the button above TelemedicineMembersTableView, which builds a
 * header row and one row per member from one shared set of column weights, so headers and rows
 * line up. Edit and remove requests leave through callbacks: the add button passes null to the
 * edit callback, while each row binds its own member. canEdit both shows or hides the actions
 * header and is handed to every row.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicineMemberTableView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.user_permission
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.components.TableContentTextCell

@Composable
fun TelemedicineMembersListView(
    modifier: Modifier = Modifier,
    telemedicineMembers: List<TelemedicineMembersItem>,
    canEdit: Boolean,
    onEditMemberRequest: (TelemedicineMembersItem?) -> Unit,
    onRemoveMemberRequest: (TelemedicineMembersItem) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null argument is how a new-member request is sent through the same callback that edits
        // existing members.
        TextButton(
            onClick = { onEditMemberRequest(null) },
            modifier = Modifier.align(Alignment.End),
            contentPadding = PaddingValues(2.dp)
        ) {
            Icon(Icons.Rounded.PersonAdd, contentDescription = "")
        }
        // The caller's modifier stays on the Column, and the table is sized with its own
        // fillMaxSize modifier.
        TelemedicineMembersTableView(
            Modifier.fillMaxSize(),
            telemedicineMembers,
            canEdit,
            onEditMemberRequest,
            onRemoveMemberRequest
        )
    }
}

@Composable
fun TelemedicineMembersTableView(
    modifier: Modifier = Modifier,
    telemedicineMembers: List<TelemedicineMembersItem>,
    canEdit: Boolean,
    onEditMemberRequest: (TelemedicineMembersItem?) -> Unit,
    onRemoveMemberRequest: (TelemedicineMembersItem) -> Unit,
) {
    // The remembered list state is shared by the LazyColumn and the scrollbar adapter, so the
    // scrollbar follows the list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    // These are Row weights, which split width in proportion, not fractions of 1. With the actions
    // column shown they sum to 1.8, so the name column gets 0.5/1.8, about 28% of the row. The
    // same values go to every member row, so any change here moves headers and cells together.
    val photoColumn = 0.2f
    val nameColumn = 0.5f
    val emailColumn = 0.5f
    val permissionColumn = 0.3f
    val actionsColumn = 0.3f
    // The test tag marks this card in the semantics tree so tests can find it by that string.
    ElevatedCard(modifier = Modifier.testTag("telemedicineMembersCard")) {
        // The Box stacks the scrollbar over the list rather than placing it beside it.
        Box(
            modifier = Modifier,
            propagateMinConstraints = false,
            contentAlignment = Alignment.TopStart
        ) {
            // The modifier received from the caller sizes the LazyColumn, not the outer card.
            LazyColumn(modifier, lazyListState) {
                // The header is the first list item, so it scrolls away with the rows instead of
                // staying pinned.
                item {
                    // Only the top corners are rounded, so the header sits flush against the rows
                    // beneath it.
                    ElevatedCard(
                        shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
                        colors = CardDefaults.elevatedCardColors().copy(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // An empty header still takes the photo column's weight, which keeps
                            // the other titles above their columns.
                            TableHeaderCell(Modifier.weight(photoColumn), "")
                            TableHeaderCell(
                                Modifier.weight(nameColumn),
                                stringResource(Res.string.name_text)
                            )
                            TableHeaderCell(
                                Modifier.weight(emailColumn),
                                stringResource(Res.string.email_text)
                            )
                            TableHeaderCell(
                                Modifier.weight(permissionColumn),
                                stringResource(Res.string.user_permission)
                            )
                            // The weight sits on the AnimatedVisibility wrapper, and the cell
                            // fills it, so the actions header animates in and out as canEdit
                            // changes.
                            AnimatedVisibility(canEdit, Modifier.weight(actionsColumn)) {
                                TableHeaderCell(Modifier.fillMaxWidth(), "")
                            }
                        }
                    }
                }
                // Each row's lambdas capture its own member, so the parent callbacks receive that
                // item. Without keys, rows are tracked by position.
                items(telemedicineMembers) { member ->
                    TelemedicineMemberTableView(
                        memberItem = member,
                        canEdit = canEdit,
                        photoColumnWeight = photoColumn,
                        nameColumnWeight = nameColumn,
                        emailColumnWeight = emailColumn,
                        permissionColumnWeight = permissionColumn,
                        actionsColumnWeight = actionsColumn,
                        onEditMemberRequest = { onEditMemberRequest(member) },
                        onRemoveMemberRequest = { onRemoveMemberRequest(member) }
                    )
                }
            }
            // CenterEnd places the vertical scrollbar along the card's right edge, centred
            // vertically.
            InpScrollbarView(
                adapter = rememberAdapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}

@Composable
fun RowScope.TableHeaderCell(modifier: Modifier = Modifier, text: String) {
    TableContentTextCell(
        modifier = modifier.align(Alignment.CenterVertically),
        text = text, textStyle = MaterialTheme.typography.labelMedium
    )
}
