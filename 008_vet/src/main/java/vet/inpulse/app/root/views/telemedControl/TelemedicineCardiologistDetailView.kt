/*
 * Shows a scrollable detail panel for one cardiologist: a header with name and registration, an
 * access-level selector, a save button and a remove button. Apart from its scroll position, the
 * composable keeps no state. The chosen permission, the loading flag and the change flag all come
 * from the caller, and each user action goes back through one of the three callbacks. While
 * draftPermission is null, a spinner takes the place of the selector, and isLoading disables all
 * three controls.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.access_level
import zalnenex.app.generated.resources.admin_description
import zalnenex.app.generated.resources.remove_cardiologist
import zalnenex.app.generated.resources.save_changes
import zalnenex.app.generated.resources.user_description

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.GenericSegmentedButton
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.UserInfoHeader
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO
import vet.inpulse.core.client.apis.incloud.TelemedicineCenterUserPermissionType

@Composable
fun TelemedicineCardiologistDetailView(
    modifier: Modifier = Modifier,
    isLoading: Boolean,
    cardiologist: IncloudCardiologistDTO?,
    draftPermission: TelemedicineCenterUserPermissionType?,
    hasChanges: Boolean,
    onPermissionSelected: (TelemedicineCenterUserPermissionType) -> Unit,
    onSaveRequest: () -> Unit,
    onRemoveCardiologist: () -> Unit
) {

    // One ScrollState drives both the column's verticalScroll and the scrollbar adapter, so the
    // scrollbar thumb follows the content position.
    val scrollState = rememberScrollState()
    val adapterScroll = inpRememberScrollbarAdapter(scrollState)

    // A Box lets the scrollbar sit on top of the scrolling column instead of taking space beside
    // it.
    Box(modifier) {
        Column(
            modifier = Modifier
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null cardiologist, or one with no professionalRegistration, falls back to empty
            // strings, so the header still renders.
            UserInfoHeader(
                text1 = cardiologist?.name ?: "",
                text2 = cardiologist?.professionalRegistration?.value ?: ""
            )

            HorizontalDivider()

            Column(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(Res.string.access_level),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )

                // A null draft permission means the value is not known yet, so the selector and
                // description are hidden and a 48 dp spinner is shown instead.
                if (draftPermission != null) {
                    // The options are all entries of the permission enum, labelled by the raw
                    // constant name. Picking one only reports it to onPermissionSelected; the
                    // shown selection changes only when the caller passes a new draftPermission.
                    GenericSegmentedButton(
                        currentSelected = draftPermission,
                        options = TelemedicineCenterUserPermissionType.entries,
                        labelProvider = { it.name },
                        iconProvider = { },
                        enabled = !isLoading,
                        onChangeRequest = onPermissionSelected
                    )

                    // Only ADMIN gets the admin description; every other permission value shows
                    // the user description.
                    Text(
                        text = if (draftPermission == TelemedicineCenterUserPermissionType.ADMIN) stringResource(Res.string.admin_description) else stringResource(Res.string.user_description),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                    )
                }
                // Saving needs a loaded permission, a pending change and no request in flight. For
                // example, with hasChanges true but isLoading true, the button stays disabled
                // while it shows its small spinner.
                Button(
                    onClick = onSaveRequest,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .align(Alignment.CenterHorizontally),
                    enabled = draftPermission != null && hasChanges && !isLoading
                ) {
                    // The spinner and spacer appear in front of the label only while loading, so
                    // the button grows by 26 dp (18 + 8) when busy.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(stringResource(Res.string.save_changes))
                }

                // This adds 32 dp on top of the column's 8 dp spacing, which sets the remove
                // button well apart from save.
                Spacer(modifier = Modifier.height(32.dp))

                // Removal depends only on isLoading, not on draftPermission or hasChanges, so it
                // stays usable while the permission is still unknown.
                OutlinedButton(
                    onClick = onRemoveCardiologist,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !isLoading,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.errorContainer,
                        containerColor = MaterialTheme.colorScheme.onErrorContainer
                    ),
                    content = { Text(stringResource(Res.string.remove_cardiologist)) }
                )
            }
        }

        // The scrollbar is placed after the column in the Box and aligned CenterEnd, so it draws
        // over the right edge of the content.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}
