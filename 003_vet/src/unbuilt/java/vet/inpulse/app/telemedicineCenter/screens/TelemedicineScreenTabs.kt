/*
 * Defines the four tabs of the telemedicine center, each a singleton with a numeric id, a string
 * resource label and a composable icon getter. Tab behaviour comes from a DefaultAppScreenTabs
 * built from those same three values. Each tab fills its screen stack with a single root screen
 * when the object is first initialized. The companion lists all the tabs in id order, 0 to 3.
 */
package vet.inpulse.app.telemedicineCenter.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pending
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.administrative
import zalnenex.app.generated.resources.chats
import zalnenex.app.generated.resources.history_text
import zalnenex.app.generated.resources.pending

import org.jetbrains.compose.resources.StringResource

import vet.inpulse.app.chat.screen.ChatListScreen
import vet.inpulse.app.shared.screens.AppScreenTabs
import vet.inpulse.app.shared.screens.DefaultAppScreenTabs
import vet.inpulse.app.telemedicineCenter.screens.administrative.TelemedicineAdministrativeDashboardScreen
import vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports.TelemedicineFinishedRemoteReportsListScreen
import vet.inpulse.app.telemedicineCenter.screens.pending_report_request.TelemedicinePendingReportRequestsListScreen

/**
 * The same constructor values feed the overriding properties and the delegate, so both report the
 * same id, label and icon.
 */
sealed class TelemedicineScreenTabs(
    override val id: Int,
    override val label: StringResource,
    override val icon: @Composable () -> ImageVector
) : AppScreenTabs by DefaultAppScreenTabs(
    id = id,
    label = label,
    icon = icon
) {

    data object ExamsToBeReported : TelemedicineScreenTabs(
        id = 0,
        label = Res.string.pending,
        icon = { Icons.Default.Pending },
    ) {
        init {
            // Runs once, on first access to this object, so the pending report request list
            // becomes the only and root screen of this tab's stack.
            updateScreensStack(listOf(TelemedicinePendingReportRequestsListScreen()))
        }
    }

    data object ReportedExams : TelemedicineScreenTabs(
        id = 1,
        label = Res.string.history_text,
        icon = { Icons.Default.History },
    ) {
        init {
            // The finished remote reports list is the starting screen for this tab.
            updateScreensStack(listOf(TelemedicineFinishedRemoteReportsListScreen()))
        }
    }

    data object Chats : TelemedicineScreenTabs(
        id = 2,
        label = Res.string.chats,
        icon = { Icons.AutoMirrored.Filled.Chat }
    ) {
        init {
            // The chat list is the starting screen for this tab.
            updateScreensStack(listOf(ChatListScreen()))
        }
    }

    data object Administrative : TelemedicineScreenTabs(
        id = 3,
        label = Res.string.administrative,
        icon = { Icons.Default.SpaceDashboard }
    ) {
        init {
            updateScreensStack(listOf(TelemedicineAdministrativeDashboardScreen()))
        }
    }

    companion object {
        /**
         * Built on first read, not while the companion initializes. Reading it initializes all
         * four objects and so runs each tab's init block.
         */
        val entries: List<TelemedicineScreenTabs> by lazy {
            listOf(
                ExamsToBeReported,
                ReportedExams,
                Chats,
                Administrative
            )
        }
    }
}
