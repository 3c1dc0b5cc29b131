/*
 * Shows RequestReportView inside a full-size column painted with the theme background. The view
 * gets a loaded state holding three telemedicine centers and empty callbacks, so it stays as built
 * whatever the user does.
 */
package test.ui.registration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import kotlin.uuid.Uuid
import org.koin.core.Koin
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import vet.inpulse.app.registration.views.records.ecg.RequestReportView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

object RequestReportViewTestContent {
    @Composable
    context(koin: Koin) operator fun invoke(it: ApplicationScope) {
        // The positional arguments are vertical arrangement Top and horizontal alignment Start, so
        // the view sits at the top-left of the column.
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            Arrangement.Top,
            Alignment.Start,
        ) {

            // The three entries cover an inactive unselected center, an active selected one and an
            // active unselected one. Each id comes from Uuid.random() every time this block runs.
            val items = arrayOf<TelemedicineCenterItem>(
                TelemedicineCenterItem(
                    IncloudTelemedicineCenterDTO(
                        id = Uuid.random(),
                        name = "Telemed 1",
                        describe = null,
                        active = false
                    ),
                    selected = false
                ),
                TelemedicineCenterItem(
                    IncloudTelemedicineCenterDTO(
                        id = Uuid.random(),
                        name = "Telemed 2",
                        describe = null,
                        active = true
                    ),
                    selected = true
                ),
                TelemedicineCenterItem(
                    IncloudTelemedicineCenterDTO(
                        id = Uuid.random(),
                        name = "Telemed 3",
                        describe = null,
                        active = true
                    ),
                    selected = false
                )
            )

            // Loaded takes a List, so the array is converted with toList().
            val view = RequestReportState.SelectTelemedicineCenter.Loaded(
                telemedicines = items.toList()
            )

            // Because onChangeSelected does nothing, tapping a center does not change which entry
            // is marked selected.
            RequestReportView(
                view = view,
                onChangeSelected = {},
                onSave = {},
                onDismiss = {},
                onDispose = {},
            )
        }
    }
}
