/*
 * Renders a delete icon button that runs inside an AnimatedVisibility content block, which is why
 * Content takes an AnimatedVisibilityScope receiver. Its click handler is an object built from the
 * view model and remembered per view model instance.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel

class MonitorDrugInfusionProfileScreenContent41(
    private val viewModel: MonitorDrugInfusionProfileViewModel
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Remembering the handler stops a new handler object from being created on every
        // recomposition.
        val onClick = remember(viewModel) {
            MonitorDrugInfusionProfileScreenContent4111(
                viewModel = viewModel
            )
        }
        // No enabled flag is set, so the button is clickable whenever it is composed.
        IconButton(onClick = onClick){
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = stringResource(Res.string.delete)
            )
        }

    }
}
