/*
 * Turns user actions on an ECG record profile into navigation pushes, window-manager calls and
 * writes to Compose state holders supplied by the caller; the class keeps no mutable state of its
 * own. Selection lists are pushed with the view model's id as receiver. Telemedicine chats are
 * matched to open windows by a "messaging:<id>" channel id and brought to front or launched. A
 * room URL instead opens externally on desktop or in the embedded web view. Several actions first
 * check for unsaved changes and, if any, only record a pending id or flag instead of proceeding.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState
import kotlinx.coroutines.CoroutineScope
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.TelemedicineReportRequest
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Profile screen for one ECG record, identified by recordId, which the window lookups below
 * compare against.
 */
@OptIn(ExperimentalUuidApi::class)
class EcgRecordProfileScreen(
	override val recordId: Uuid,
) : RecordProfileScreen {

	/**
	 * Does nothing when no window matches.
	 */
	private fun bringAcquisitionWindowToFront(
		windowManager: WindowManager,
		windows: State<List<WindowRef>>,
	) {
		// Windows whose screen is not a RecordAcquisitionScreen cast to null and never match; only
		// the first window for this recordId is raised.
		windows.value
			.firstOrNull { it.screen.let { it as? RecordAcquisitionScreen }?.recordRef?.recordId == recordId }
			?.also { windowManager.bringToFront(it.id) }
	}

	/**
	 * Passes the current selection's id, or null when none is selected; the receiver differs from
	 * the requester list only in its RESPONSIBLE type.
	 */
	private fun openResponsibleList(
		navigator: Navigator,
		viewModel: EcgRecordProfileViewModel,
		selectedResponsible: State<Veterinarian?>,
	) = navigator.push(
		VeterinarianListScreen(
			veterinarianId = selectedResponsible.value?.id,
			receiver = VeterinarianReceiver(
				receiverId = viewModel.id,
				type = VeterinarianType.RESPONSIBLE,
			)
		)
	)

	private fun openRequesterList(
		navigator: Navigator,
		viewModel: EcgRecordProfileViewModel,
		selectedRequester: State<Veterinarian?>,
	) = navigator.push(
		VeterinarianListScreen(
			veterinarianId = selectedRequester.value?.id,
			receiver = VeterinarianReceiver(
				receiverId = viewModel.id,
				type = VeterinarianType.REQUESTOR,
			)
		)
	)

	/**
	 * Unlike the veterinarian lists, the receiver here carries no type, only the view model id.
	 */
	private fun openEstablishmentList(
		navigator: Navigator,
		viewModel: EcgRecordProfileViewModel,
		selectedEstablishment: State<Establishment?>,
	) = navigator.push(
		EstablishmentListScreen(
			establishmentId = selectedEstablishment.value?.id,
			receiverId = viewModel.id,
		)
	)

	private fun onTelemedicineReported(
		uriHandler: UriHandler,
		navigatorWebView: WebViewNavigator,
		windowManager: WindowManager,
		canOpenChat: Boolean,
		chatTitle: String,
		chatUrlState: MutableState<String>,
		openWebViewState: MutableState<Boolean>,
		windows: State<List<WindowRef>>,
		report: TelemedicineReportRequest.Reported,
	) {
		// Stored even when the URL is null (as ""), so the state always reflects the latest
		// reported request.
		chatUrlState.value = report.chatRoomUrl ?: ""
		// With a chat room URL the chat is opened as a web page, otherwise in the in-app chat window
		when {
			// A blank but non-null URL such as "  " is stored above yet falls through to the
			// in-app chat branch.
			!report.chatRoomUrl.isNullOrBlank() -> when (NativePlatform.current) {
				is KotlinPlatform.Desktop -> uriHandler.openUri(chatUrlState.value)
				else -> {
					// The URL is loaded before the web view is made visible, so it opens on the
					// chat page.
					navigatorWebView.loadUrl(chatUrlState.value)
					openWebViewState.value = true
				}
			}

			else -> {
				// Built the same way as in onTelemedicineRequested, so a report with id X and its
				// earlier request share channel "messaging:X" and reuse one window.
				val channelId = "messaging:${report.id}"
				val existingChatWindow = windows.value
					.firstOrNull {
						val screen = it.screen as? ChatConversationScreen?

						screen?.channelId == channelId
					}

				// An existing window is raised even when canOpenChat is false; with no window and
				// canOpenChat false nothing happens.
				if (existingChatWindow != null) {
					windowManager.bringToFront(existingChatWindow.id)
				} else if (canOpenChat) {
					windowManager.launchWindow(
						screen = ChatConversationScreen(
							channelId = channelId,
							recordId = report.recordId,
							openInNewWindow = true,
						),
						size = DpSize(1024.dp, 1024.dp),
						title = chatTitle,
					)
				}
			}
		}
	}

	/**
	 * Opens or raises the chat for a pending request; there is no URL branch here, only the in-app
	 * chat window.
	 */
	private fun onTelemedicineRequested(
		windowManager: WindowManager,
		canOpenChat: Boolean,
		chatTitle: String,
		windows: State<List<WindowRef>>,
		it: TelemedicineReportRequest.Requested,
	) {
		val channelId = "messaging:${it.id}"
		val existingChatWindow = windows.value
			.firstOrNull {
				val screen = it.screen as? ChatConversationScreen?

				screen?.channelId == channelId
			}

		when {
			existingChatWindow != null -> windowManager.bringToFront(existingChatWindow.id)

			canOpenChat -> windowManager.launchWindow(
				screen = ChatConversationScreen(
					channelId = channelId,
					recordId = it.recordId,
					openInNewWindow = true,
				),
				size = DpSize(1024.dp, 1024.dp),
				title = chatTitle,
			)
		}
	}

	/**
	 * Only records which request is pending cancellation; no cancellation is performed here.
	 */
	private fun onRequestCancelRequested(
		remoteReportRequestIdToCancel: MutableState<Uuid?>,
		it: TelemedicineReportRequest.Requested,
	) {
		remoteReportRequestIdToCancel.value = it.id
	}

	/**
	 * Returns Unit in both branches; with unsaved changes the export is deferred by storing the
	 * report id instead of asking for a path.
	 */
	private fun onExportPdfRequested(
		hasChangesState: State<Boolean>,
		idToConfirmSaveBeforeExportPdfDialog: MutableState<Uuid?>,
		viewModel: EcgRecordProfileViewModel,
		settings: InpulseSettings,
		scope: CoroutineScope,
		recordString: String,
		refCode: State<String?>,
		patientName: State<String?>,
		selectedRecordStart: State<String?>,
		isSelectingPdfPath: MutableState<Boolean>,
		it: Uuid,
	) = when {
		hasChangesState.value -> idToConfirmSaveBeforeExportPdfDialog.value = it

		else -> getPathToSavePdf(
			viewModel,
			settings,
			scope,
			recordString,
			refCode,
			patientName,
			selectedRecordStart,
			isSelectingPdfPath,
			id = it,
		)
	}

	/**
	 * Sets both the dialog flag and the report id; nothing is deleted until something reads these
	 * values.
	 */
	private fun onLocalReportDelete(
		confirmLocalReportDeleteDialog: MutableState<Boolean>,
		localReportIdToDelete: MutableState<Uuid?>,
		localReport: EcgReportItem,
	) {
		confirmLocalReportDeleteDialog.value = true
		localReportIdToDelete.value = localReport.reportId
	}

	private fun onStartAnalysis(
		hasChangesState: State<Boolean>,
		idToConfirmSaveBeforeStartAnalysisDialog: MutableState<Uuid?>,
		viewModel: EcgRecordProfileViewModel,
		knownSpecies: State<KnownSpecies?>,
		selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
		ecgReport: EcgReportItem?,
	) {
		// An existing report keeps its id; with no report a fresh random Uuid is used, so each
		// such start gets a new id.
		val id = ecgReport?.reportId ?: Uuid.random()

		when {
			// With unsaved changes the id is parked for the save-confirmation dialog and analysis
			// does not start yet.
			hasChangesState.value -> idToConfirmSaveBeforeStartAnalysisDialog.value = id

			else -> startAnalysis(
				viewModel,
				knownSpecies,
				selectingKnownSpeciesFor,
				id,
			)
		}
	}

	/**
	 * The button is disabled while an acquisition is running, and its now flag follows whether the
	 * record already has data.
	 */
	@Composable
	private fun AnimatedVisibilityScope.startAcquisitionContent(
		hasChangesState: State<Boolean>,
		confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
		knownSpecies: State<KnownSpecies?>,
		viewModel: EcgRecordProfileViewModel,
		isInAcquisitionState: State<Boolean>,
		hasDataState: State<Boolean>,
		selectingKnownSpeciesFor: MutableState<SelectKnownSpeciesFor?>,
	) = StartAcquisitionButton(
		modifier = Modifier
			.fillMaxWidth()
			.padding(horizontal = 16.dp, vertical = 8.dp),
		isEnabled = !isInAcquisitionState.value,
		now = hasDataState.value,
		onClick = {
			when {
				// Unsaved changes only raise the confirmation flag; acquisition starts solely when
				// there are none.
				hasChangesState.value -> confirmSaveBeforeStartAcquisitionDialog.value = true

				else -> startAcquisition(viewModel, knownSpecies, selectingKnownSpeciesFor)
			}
		}
	)

	/**
	 * Shows the chat web page that onTelemedicineReported loaded and made visible.
	 */
	@Composable
	private fun chatWebViewContent(
		state: WebViewState,
		navigatorWebView: WebViewNavigator,
		chatTitle: String,
		openWebViewState: MutableState<Boolean>,
	) {
		// Back only navigates when the web view has history, and close hides the view by clearing
		// the flag set when the chat was opened.
		InpWebView(
			modifier = Modifier.fillMaxSize(),
			state = state,
			navigator = navigatorWebView,
			name = chatTitle,
			onBack = {
				if (navigatorWebView.canGoBack) navigatorWebView.navigateBack()
			},
			onClose = { openWebViewState.value = false },
		)
	}
}
