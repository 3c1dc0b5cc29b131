/*
 * Renders the footer button that starts acquisition, showing an electrocardiogram icon and a
 * localized label. EcgRecordProfileScreenFooterButtonAction, built from the view model, handles
 * the click.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

internal class EcgRecordProfileScreenFooterButton(
    private val viewModel: EcgRecordProfileViewModel,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = EcgRecordProfileScreenFooterButtonAction(viewModel),
        ) {
            // The content description is null because the text beside the icon already labels the
            // button.
            Icon(
                painter = painterResource(CoreDesignSystemRes.drawable.electrocardiogram),
                contentDescription = null,
            )
            // The 8 dp spacer puts a gap between the icon and the label in the button's row of
            // content.
            Spacer(Modifier.width(8.dp))
            Text(stringResource(Res.string.start_acquisition))
        }
    }
}
