/*
 * Draws one list entry for a telemedicine center: a 150dp logo box, logo change and delete
 * buttons, then the center's name, legal name and document. All values and callbacks come in
 * through the constructor, and invoke only lays them out; the LazyItemScope argument is not read.
 * Taps on the logo and the buttons exist only while canInteract is true. The delete button also
 * depends on the shared showDeleteButton state, so whoever owns that state can show or hide it.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.utils.LogoState

//region Item content

@Suppress("SameParameterValue")
private class TelemedicineCenterDetailsItemContent(
    private val canInteract: Boolean,
    private val onImageClick: () -> Unit,
    private val centerName: String,
    private val legalName: String,
    private val document: String,
    private val isLoading: Boolean,
    private val logoState: LogoState,
    private val logoUploadingPercentage: Float?,
    private val onChangeLogoRequest: () -> Unit,
    private val onDeleteLogoRequest: () -> Unit,
    private val showDeleteButton: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clipping comes before clickable in the chain, so the ripple stays inside the rounded
            // shape. When canInteract is false the plain Modifier is appended, and the box ignores
            // taps.
            Box(
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .size(150.dp)
                    .then(other = if (canInteract) Modifier.clickable(onClick = onImageClick) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The logo content animates whenever isLoading flips between true and false.
                AnimatedContent(targetState = isLoading) {
                    TelemedicineCenterDetailsLogoAnimation(
                        canInteract = canInteract,
                        onImageClick = onImageClick,
                        logoState = logoState,
                        logoUploadingPercentage = logoUploadingPercentage,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With canInteract false the Row stays in the column but is empty. It still takes
                // its share of the column's 8dp spacing.
                if (canInteract) {
                    Button(
                        modifier = Modifier.padding(start = 8.dp),
                        onClick = onChangeLogoRequest,
                    ) {
                        ChangeLogoButtonContent()
                    }
                    // Reading showDeleteButton.value here makes this item recompose whenever the
                    // shared state changes.
                    if (showDeleteButton.value) {
                        IconButton(onClick = onDeleteLogoRequest) {
                            DeleteLogoButtonContent()
                        }
                    }
                }
            }
            // spacedBy(8.dp) adds 8dp on each side of this 8dp spacer, so the button row and the
            // title end up 24dp apart.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = centerName,
                style = MaterialTheme.typography.titleMedium,
            )
            // An empty or whitespace-only legal name skips the Text entirely, so it adds no line
            // and no 8dp gap.
            if (legalName.isNotBlank())
                Text(
                    text = legalName,
                    style = MaterialTheme.typography.bodyMedium,
                )
            // A blank document is skipped the same way.
            if (document.isNotBlank())
                Text(
                    text = document,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            // The 8dp column gap before this spacer adds to its 16dp, leaving 24dp below the last
            // text shown.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
//endregion
