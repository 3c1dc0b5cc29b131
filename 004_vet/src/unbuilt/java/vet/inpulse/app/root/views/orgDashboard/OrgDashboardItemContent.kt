/*
 * Renders the header of an organization dashboard list item as one centered column: a logo area, a
 * row of logo actions, then the organization's name, legal name and document lines. It keeps no
 * state of its own, since every value comes in as a parameter. Each user action goes straight to a
 * callback, so the caller handles logo loading, uploading and deletion.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.generated.resources.Res
import vet.inpulse.app.generated.resources.org_dashboard_logo_picker_placeholder
import vet.inpulse.app.shared.utils.LogoState

@Composable
internal fun LazyItemScope.OrgDashboardItemContent(
    // Logo
    isLoading: Boolean,
    onImageClick: () -> Unit,
    logoState: LogoState,
    logoUploadingPercentage: Float?,
    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    // Org Dashboard Item State
    organizationName: String,
    legalName: String,
    document: String,
    isOverdue: Boolean,

    ) {
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo area is keyed on isLoading, so changing that flag runs the default content
        // transition. The upload percentage passed to the area may be null.
        AnimatedContent(isLoading) {
            OrgDashboardLogoArea(
                onImageClick = onImageClick,
                logoState = logoState,
                uploadingPercentage = logoUploadingPercentage
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                modifier = Modifier.padding(start = 8.dp),
                onClick = { onChangeLogoRequest() }
            ) {
                Text(text = stringResource(Res.string.org_dashboard_logo_picker_placeholder))
            }

            // Keyed on whether any logo exists. With LogoState.NoLogo only the change button
            // shows. Any other logo state adds the delete action, which animates in or out when
            // the state flips.
            AnimatedContent(logoState !is LogoState.NoLogo) { hasLogo ->
                if (hasLogo) LogoDeleteAction(onDeleteLogoRequest)
            }
        }

        Text(organizationName, style = MaterialTheme.typography.titleMedium)

        // Blank values, whether empty or only spaces, emit no Text, so a missing legal name leaves
        // no empty line or extra 8dp gap. The document line below follows the same rule.
        if (legalName.isNotBlank()) {
            Text(legalName, style = MaterialTheme.typography.bodyMedium)
        }

        if (document.isNotBlank()) {
            Text(
                style = MaterialTheme.typography.bodyMedium,
                text = document,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        AnimatedVisibility(isOverdue) {
        }

        // Leaves 16dp below the content, on top of the column's 8dp spacing between items.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
