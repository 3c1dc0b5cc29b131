/*
 * Shows a telemedicine center's details in a scrollable column: a header with the center's names,
 * document and logo controls, an optional restriction notice, and a settings section with requests
 * for cardiologists, clinics and reports. Admin status and premium privileges combine into one
 * flag. That flag, inverted, goes to both the header and the settings section, and it decides
 * whether a notice appears and which message it shows. The column and the right-edge scrollbar
 * share one list state, so the scrollbar follows the scroll position.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.center_features_admin_required
import zalnenex.app.generated.resources.center_has_no_privileges
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

@Composable
fun TelemedicineCenterDetailsView(
    modifier: Modifier = Modifier,
    centerName: String,
    isAdmin: Boolean,
    hasPremiumPrivileges: Boolean,
    legalName: String,
    document: String,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    isLoading: Boolean,
    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    onImageClick: () -> Unit,
    onOpenCardiologistListRequest: () -> Unit,
    onOpenClinicsRequest: () -> Unit,
    onOpenReportsRequest: () -> Unit,
) {
    // The same state goes to the LazyColumn and, through the adapter, to the scrollbar, which
    // keeps the two in sync.
    val listState = rememberLazyListState()
    val listAdapter = inpRememberLazyListScrollbarAdapter(listState)

    // Both conditions are needed: an admin without premium privileges, or a premium center seen by
    // a non-admin, gets false.
    val canInteract = isAdmin && hasPremiumPrivileges

    // The delete button is only offered to users who may edit an existing logo
    val showDeleteButton by remember(logoState, canInteract) {
        // Keying remember on logoState and canInteract recomputes the value when either changes;
        // without the keys, a stale visibility would survive a logo upload or deletion.
        mutableStateOf(canInteract && logoState !is LogoState.NoLogo)
    }

    Box(modifier) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            item {
                // Delete visibility is passed as a lambda, so the header reads the state only
                // where it uses it.
                CenterDetailsHeader(
                    onAvatarClick = onImageClick,
                    centerDetails = CenterDetails(
                        centerName = centerName,
                        legalName = legalName,
                        document = document
                    ),
                    logoMetadata = LogoMetadata(
                        isLoading = isLoading,
                        logoState = logoState,
                        isDeleteButtonShown = { showDeleteButton },
                        logoUploadingPercentage = logoUploadingPercentage,
                    ),
                    onChangeLogoRequest = onChangeLogoRequest,
                    onDeleteLogoRequest = onDeleteLogoRequest,
                    isAdministrativeFeaturesInaccessible = !canInteract
                )
            }

            if (!canInteract) {
                // The admin check comes first: a non-admin always sees the admin-required message,
                // whatever the premium status, and only an admin lacking privileges sees the
                // no-privileges one.
                val restrictionMessage: StringResource = if (!isAdmin) {
                    Res.string.center_features_admin_required
                } else {
                    Res.string.center_has_no_privileges
                }
                item {
                    // fillParentMaxWidth spans the list's width, so the centered text wraps across
                    // the full column.
                    Column(Modifier.fillParentMaxWidth().padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(restrictionMessage), fontSize = 14.sp, textAlign = TextAlign.Center)
                    }
                }
            }

            // This section is always added after the header and any notice, and it gets the same
            // inaccessibility flag as the header.
            SettingsSectionView {
                CenterSettingsSection(
                    isAdministrativeFeaturesInaccessible = !canInteract,
                    onOpenCardiologistListRequest = onOpenCardiologistListRequest,
                    onOpenClinicsRequest = onOpenClinicsRequest,
                    onOpenReportsRequest = onOpenReportsRequest
                )
            }
        }

        // It is declared after the LazyColumn inside the Box, so it is drawn over the list,
        // aligned to the right edge and kept visible.
        InpScrollbarView(
            adapter = listAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}
