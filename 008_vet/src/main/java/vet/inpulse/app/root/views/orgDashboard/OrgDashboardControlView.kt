/*
 * Renders the organization dashboard as a vertically scrolling list with an overlaid scrollbar: a
 * header item first, then, for admins only, a settings section with navigation entries. All data
 * and callbacks come from the caller, and the only local state is the list's scroll position and
 * the delete-button flag. The two private helpers each build a content object from their arguments
 * and invoke it within their receiving scope. The navigation callbacks are renamed on the way, so
 * subscriptions open from the telemedicine entry and invoices from the reports entry.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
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
    orgName: String,
    legalName: String,
    document: String,
    isOverdue: Boolean,
    logoState: LogoState?,
    uploadLogoPercent: Float?,
    onPickLogo: () -> Unit,
    onRemoveLogo: () -> Unit,
    onViewOrgLogo: () -> Unit,
    onNavigateToVeterinarians: () -> Unit,
    onNavigateToSubscriptions: () -> Unit,
    onNavigateToInvoices: () -> Unit
) {
    // A single list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list's scroll offset.
    val listState = rememberLazyListState()
    val listScrollbarAdapter = inpRememberLazyListScrollbarAdapter(listState)
    // Only admins may delete the logo, and only when one is set
    val showDeleteButton = remember(logoState, isAdmin) {
        // Keyed on logoState and isAdmin, so it is rebuilt when either changes. For example,
        // isAdmin = null gives false, and an admin with LogoState.NoLogo also gives false. The
        // header receives the MutableState itself rather than its value.
        mutableStateOf(isAdmin == true && logoState != null && logoState !is LogoState.NoLogo)
    }

    // The Box lets the scrollbar sit on top of the full-size list instead of taking its own space
    // in a layout.
    Box(
        modifier = modifier
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState
        ) {
            item {
                // The header is always shown, whatever the admin status. A null logoState is
                // passed through here and mapped to NoLogo inside the helper.
                orgDashboardHeader(
                    isAdmin = isAdmin,
                    isLoading = isLoading,
                    organizationName = orgName,
                    legalName = legalName,
                    document = document,
                    isOverdue = isOverdue,
                    onImageClick = onViewOrgLogo,
                    logoState = logoState,
                    logoUploadingPercentage = uploadLogoPercent,
                    onChangeLogoRequest = onPickLogo,
                    showDeleteButton = showDeleteButton,
                    onDeleteLogoRequest = onRemoveLogo
                )
            }
            // A null isAdmin, for example while admin status is unknown, is treated the same as
            // false, so the settings section stays hidden.
            if (isAdmin == true) {
                SettingsSectionView {
                    orgDashboardSettingsContent(
                        onOpenVeterinarianDetailRequest = onNavigateToVeterinarians,
                        onOpenTelemedicineDetailRequest = onNavigateToSubscriptions,
                        onOpenReportsRequest = onNavigateToInvoices
                    )
                }
            }
        }
        // It comes after the LazyColumn so that it draws above the list, centered on the trailing
        // edge.
        InpScrollbarView(
            adapter = listScrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

/**
 * Logo, names, document and the overdue notice at the top of the dashboard; a missing logo state
 * counts as no logo.
 */
@Composable
private fun LazyItemScope.orgDashboardHeader(
    isAdmin: Boolean?,
    isLoading: Boolean,
    organizationName: String,
    legalName: String,
    document: String,
    isOverdue: Boolean,
    onImageClick: () -> Unit,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    onChangeLogoRequest: () -> Unit,
    showDeleteButton: MutableState<Boolean>,
    onDeleteLogoRequest: () -> Unit,
) = with(
    OrgDashboardControlItemContent(
        isAdmin, isLoading, organizationName, legalName, document, isOverdue, onImageClick,
        logoState ?: LogoState.NoLogo, logoUploadingPercentage, onChangeLogoRequest, showDeleteButton,
        onDeleteLogoRequest
    )
) { invoke() }

/**
 * The veterinarians, telemedicine centers and reports entries of the dashboard's settings section.
 */
@Composable
private fun ColumnScope.orgDashboardSettingsContent(
    onOpenVeterinarianDetailRequest: () -> Unit,
    onOpenTelemedicineDetailRequest: () -> Unit,
    onOpenReportsRequest: () -> Unit,
) = with(
    SettingsSectionContent(onOpenVeterinarianDetailRequest, onOpenTelemedicineDetailRequest, onOpenReportsRequest)
) { invoke() }
