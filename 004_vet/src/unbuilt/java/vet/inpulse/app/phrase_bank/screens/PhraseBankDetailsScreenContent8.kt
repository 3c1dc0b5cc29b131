/*
 * Renders the confirm button of the delete-phrase dialog. It asks the view model to delete the
 * phrase and then leaves the details screen.
 */
package vet.inpulse.app.phrase_bank.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.phrase_bank.viewModels.PhraseBankDetailViewModel

internal class PhraseBankDetailsScreenContent8(
    private val vm: PhraseBankDetailViewModel,
    private val navigator: Navigator
) {
    @Composable
    operator fun invoke() {
        Button(onClick = remember(vm, navigator) {
            // The delete is requested first and the screen is popped right after. Whatever
            // delete() returns is discarded here.
            val onTap: () -> Unit = {
                vm.delete()
                navigator.pop()
            }
            onTap
        }) {
            Text(stringResource(Res.string.delete))
        }
    }
}
