/*
 * Shows a searchable list of chat channels and swaps between the list, an empty message, an error
 * message and a loading indicator as the view model's list status changes. The screen collects
 * several view model flows, starts loading once per view model, and keeps the view model's
 * selected channel in step with the navigator stack. Picking a different channel replaces any open
 * conversation screen with a new one. Deleting a channel first records the channel's id and type,
 * then asks for confirmation in a dialog.
 */
package vet.inpulse.app.chat.screen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change_filter
import zalnenex.app.generated.resources.close
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.error
import zalnenex.app.generated.resources.no_channels_found
import zalnenex.app.generated.resources.search_patients
import zalnenex.app.generated.resources.want_delete_the_channel
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.chat.viewModels.ChatListViewModel
import vet.inpulse.app.chat.views.ChatListView
import vet.inpulse.app.registration.views.shared.ListTopBar
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.onNextFrame
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView

class ChatListScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one view model for the life of this screen, so the flows
        // collected below come from the same instance across recompositions.
        val viewModel = rememberScreenModel { ChatListViewModel() } // Screen-scoped

        val listStatus by viewModel.listStatus.collectAsState()
        val speciesMap by viewModel.speciesMap.collectAsState()
        val breedsMap by viewModel.breedsMap.collectAsState()


        // derivedStateOf reads listStatus, so the list is recomputed only when the status changes.
        // Any status other than Success yields an empty list.
        val listData by remember {
            derivedStateOf {
                when (val status = listStatus) {
                    is FilteredListAdapter.ListStatus.Success -> status.itemList
                    else -> emptyList()
                }
            }
        }
        val channelType by viewModel.channelType.collectAsState()
        val searchTerm by viewModel.filter.collectAsState()
        val showSearchAndOrder by viewModel.showFilterAndOrder.collectAsState()
        val selectedChannelId by viewModel.selectedItemId.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // Start observing channel data immediately when ViewModel is created
        LaunchedEffect(viewModel) {
            // The effect is keyed on the view model, so loadData runs once per view model instance
            // rather than on every recomposition.
            viewModel.adapter.loadData()
        }

        LaunchedEffect(selectedChannelId) {
            // This compares the collected snapshot with the flow's live value. If the snapshot is
            // null but the flow already holds an id, the flow is set back to that null.
            if (selectedChannelId == null && viewModel.selectedItemId.value != null) {
                viewModel.selectedItemId.update { selectedChannelId }
            }
        }

        // Handle screen stack changes
        LaunchedEffect(navigator.items) {
            // The effect runs again whenever the navigator stack changes. When this screen is on
            // top again, the selection is cleared, so ChatListView gets no selected channel.
            if (navigator.items.last() is ChatListScreen) {
                viewModel.selectedItemId.update { null }
            }
        }

        // Dialog state is local to this composition. channelToDeleteId holds the cid captured when
        // deletion is requested, and the Delete button reads it later.
        var showDeleteChannelDialog by remember { mutableStateOf(false) }
        var channelToDeleteId by remember { mutableStateOf<String?>(null) }

        Column(modifier = Modifier.fillMaxSize()) {
            // Top bar
            ListTopBar(
                text = searchTerm,
                placeHolder = stringResource(Res.string.search_patients),
                onTextChanged = { viewModel.changeFilter(it) },
                trailingIcon = {
                    IconButton(
                        onClick = { viewModel.changeShowFilterAndOrder(!showSearchAndOrder) }
                    ) {
                        Icon(
                            Icons.Default.FilterList,
                            contentDescription = stringResource(Res.string.change_filter)
                        )
                    }
                }
            )

            // Animated content switching between states
            AnimatedContent(
                targetState = listStatus,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                contentKey = { status ->
                    when (status) {
                        is FilteredListAdapter.ListStatus.Empty -> 0
                        is FilteredListAdapter.ListStatus.Error -> 1
                        is FilteredListAdapter.ListStatus.Success -> 2
                        is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> 3
                    }
                }
            ) { targetStatus ->
            when (targetStatus) {
                is FilteredListAdapter.ListStatus.Success -> {
                    // Tapping the channel that is already selected does nothing, so re-tapping
                    // does not stack duplicate conversation screens.
                    ChatListView(
                        modifier = Modifier.fillMaxSize(),
                        channels = listData,
                        speciesMap = speciesMap,
                        breedsMap = breedsMap,
                        selectedChannelId = selectedChannelId,
                        searchTerm = searchTerm,
                        onSelectItem = { channel ->
                            val id = channel.cid
                            // Only navigate if we're selecting a different channel
                            if (id != selectedChannelId) {
                                // The selection is written before navigation, so the list gets the
                                // new id in the same pass as the pop.
                                viewModel.selectedItemId.update { id }

                                // Pop existing screen if present
                                if (navigator.lastItemOrNull is ChatConversationScreen) {
                                    // Popping first keeps at most one conversation above the list.
                                    // For example, with the stack [list, conversation A], tapping
                                    // B pops to [list] and the deferred push then gives [list,
                                    // conversation B].
                                    navigator.pop()
                                }

                                // The push is handed to scope.onNextFrame rather than made in the
                                // same call as the pop.
                                scope.onNextFrame {
                                    navigator.push(ChatConversationScreen(id, null, false))
                                }
                            }
                        },
                        onDeleteChannel = { channel ->
                            // Set both the channel type AND show the dialog
                            viewModel.updateChannelType(channel.type)
                            channelToDeleteId = channel.cid
                            showDeleteChannelDialog = true
                        }
                    )
                }

                is FilteredListAdapter.ListStatus.Empty -> {
                    // Shown for the Empty status, which has its own content key, so switching to
                    // or from it fades the whole area.
                    SimpleMessageView(
                        modifier = Modifier.fillMaxSize(),
                        message = stringResource(Res.string.no_channels_found)
                    )
                }

                is FilteredListAdapter.ListStatus.Error -> {
                    SimpleMessageView(
                        modifier = Modifier.fillMaxSize(),
                        message = stringResource(Res.string.error) + ": ${targetStatus.e.cause}"
                    )
                }

                is FilteredListAdapter.ListStatus.Loading, FilteredListAdapter.ListStatus.UnInitialized -> {
                    // Loading and UnInitialized share content key 3, so moving between them does
                    // not replay the fade transition.
                    SimpleLoadingView(modifier = Modifier.fillMaxSize())
                }
            }
        }
        }

        // Delete confirmation dialog
        if (showDeleteChannelDialog) {
            // Dismissing the dialog, for example by tapping outside it, only hides it.
            // channelToDeleteId keeps its value until the next delete request overwrites it.
            Dialog(onDismissRequest = { showDeleteChannelDialog = false }) {
            Column(modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
                Text(
                    text = stringResource(Res.string.want_delete_the_channel),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = {
                        val deleteId = channelToDeleteId
                        if (deleteId != null) {
                            // When the view model holds no channel type, deletion falls back to
                            // the "messaging" type.
                            val type = channelType ?: "messaging"
                            // Deletion goes through the view model. The list then reflects the
                            // result through listStatus, not through any state on this screen.
                            viewModel.deleteChannel(type, deleteId)
                        }
                        showDeleteChannelDialog = false
                    }) {
                        Text(text = stringResource(Res.string.delete))
                    }
                    // Close only hides the dialog. The view model's channelType and the stored id
                    // are left unchanged.
                    TextButton(onClick = {
                        showDeleteChannelDialog = false
                    }) {
                        Text(text = stringResource(Res.string.close))
                    }
                }
            }
        }
        }
    }
}
