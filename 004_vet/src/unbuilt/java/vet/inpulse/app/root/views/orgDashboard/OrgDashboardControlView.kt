/*
 * Shows an organization's dashboard controls as a scrolling list with a scrollbar drawn over it.
 * The caller supplies every value and callback, and the view keeps only the scroll position. The
 * organization details and logo actions go to the first list entry. The two navigation callbacks
 * go to the section after it, so each click flows back to the caller.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Shows each value as given and forwards each event unchanged, so the caller owns loading, logo
 * upload progress and navigation.
 */
@Composable
fun OrgDashboardControlView(
    modifier: Modifier = Modifier,
    // Item
    isLoading: Boolean,
    organizationName: String,
    legalName: String,
    document: String,
    isOverdue: Boolean,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    onImageClick: () -> Unit,
    // Section
    onOpenVeterinarianDetailRequest: () -> Unit,
    onOpenTelemedicineDetailRequest: () -> Unit
) {
    // One state drives both the LazyColumn and the scrollbar adapter; separate states would leave
    // the scrollbar out of step with the list.
    val state = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(
        lazyListState = state
    )
    // The Box lets the scrollbar overlap the list's right edge instead of taking layout space
    // beside it.
    Box(
        modifier = modifier
    ) {
        // LIST
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state
        ) {
            // ITEM
            item {
                // The nullable logo state and upload percentage are passed through as they are.
                OrgDashboardControlItem(
                    isLoading = isLoading,
                    organizationName = organizationName,
                    legalName = legalName,
                    document = document,
                    isOverdue = isOverdue,
                    onImageClick = onImageClick,
                    logoState = logoState,
                    logoUploadingPercentage = logoUploadingPercentage,
                    onChangeLogoRequest = onChangeLogoRequest,
                    onDeleteLogoRequest = onDeleteLogoRequest
                )
            }
            // SECTION
            SettingsSectionView {
                // Placed after the header item, so these entries scroll together with the
                // organization details.
                OrgDashboardControlSection(
                    onOpenVeterinarianDetailRequest = onOpenVeterinarianDetailRequest,
                    onOpenTelemedicineDetailRequest = onOpenTelemedicineDetailRequest
                )
            }
        }
        // SCROLLBAR
        InpScrollbarView(
            modifier = Modifier.align(Alignment.CenterEnd),
            adapter = scrollbarAdapter,
            alwaysShow = true
        )
    }
}
