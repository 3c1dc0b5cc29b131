/*
 * Renders one EcgLocalReportItemView with fixed sample data and empty callbacks, so the item can
 * be shown on its own.
 */
package test.ui.registration

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin
import vet.inpulse.app.registration.views.records.ecg.EcgLocalReportItemView
import vet.inpulse.app.shared.views.ButtonState

object EcgLocalReportItemViewTestContent {
    @Composable
    context(koin: Koin) operator fun invoke(it: ApplicationScope) {
        // The item is shown in its idle state: the upload has not failed, there is no download
        // progress, the image is not uploaded and the remote button is Idle.
        EcgLocalReportItemView(
            modifier = Modifier,
            executionTimestamp = 1733489261,
            doctorName = "Dr. Ricardo",
            equipment = "Aplicado 12 eletrodos",
            annotation = "Paciente se comportou bem durante o exame",
            uploadFailed = false,
            downloadProgress = null,
            imageUploaded = false,
            remoteState = ButtonState.Idle,
            onClick = {},
            onCloudSync = {},
            onDelete = {},
        )
    }
}
