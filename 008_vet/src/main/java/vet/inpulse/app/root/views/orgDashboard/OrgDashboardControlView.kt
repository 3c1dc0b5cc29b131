package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun OrgDashboardControlView(
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    isAdmin: Boolean?,
    organizationName: String,
    legalName: String,
    document: String,
    isOverdue: Boolean,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    onImageClick: () -> Unit,
    onOpenVeterinarianDetailRequest: () -> Unit,
    onOpenTelemedicineDetailRequest: () -> Unit,
    onOpenReportsRequest: () -> Unit
) {
    val listState = rememberLazyListState()
    // The adapter is built from the same listState the LazyColumn uses, which keeps the scrollbar
    // in step with the list.
    val listScrollbarAdapter = listState.inpRememberLazyListScrollbarAdapter()
    // Only admins may delete the logo, and only when one is set
    val showDeleteButton = remember(logoState, isAdmin) {
        // A null isAdmin counts as not an admin, so the button stays hidden until the role is
        // known. Keying remember on logoState and isAdmin rebuilds the state whenever either
        // changes.
        mutableStateOf(isAdmin == true && logoState !is LogoState.NoLogo)
    }

    Box(
        modifier = modifier
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            item {
                orgDashboardHeader(
                    isAdmin = isAdmin,
                    isLoading = isLoading,
                    organizationName = organizationName,
                    legalName = legalName,
                    document = document,
                    isOverdue = isOverdue,
                    onImageClick = onImageClick,
                    logoState = logoState,
                    logoUploadingPercentage = logoUploadingPercentage,
                    onChangeLogoRequest = onChangeLogoRequest,
                    showDeleteButton = showDeleteButton,
                    onDeleteLogoRequest = onDeleteLogoRequest
                )
            }
            // The settings entries appear only when isAdmin is exactly true, so a null role hides
            // them just like a non-admin one.
            if (isAdmin == true) {
                SettingsSectionView {
                    orgDashboardSettingsContent(
                        onOpenVeterinarianDetailRequest = onOpenVeterinarianDetailRequest,
                        onOpenTelemedicineDetailRequest = onOpenTelemedicineDetailRequest,
                        onOpenReportsRequest = onOpenReportsRequest
                    )
                }
            }
        }
        // This is declared after the list inside the Box, so it is drawn over the list's right
        // edge.
        InpScrollbarView(
            adapter = listScrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}
