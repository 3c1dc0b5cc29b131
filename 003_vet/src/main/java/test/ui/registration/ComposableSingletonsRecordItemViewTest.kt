/*
 * Renders RecordItemView for one ECG record kept in remembered state, with padding and a click
 * handler that does nothing. On first composition it takes AppPreferences from the given Koin
 * container and sets the main theme to dark. The ApplicationScope argument is ignored.
 */
package test.ui.registration

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin
import test.T
import vet.inpulse.app.registration.views.records.RecordItemView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType

/**
 * Exposes the composable as a property, so a caller must supply a Koin container that has
 * AppPreferences registered.
 */
internal object ComposableSingletonsRecordItemViewTest {

    /**
     * The record comes from T.recordItem for an ECG record. It is not in acquisition, its sync
     * status is unknown and the type name is the enum name.
     */
    val recordItemViewTest: @Composable (Koin, ApplicationScope) -> Unit = { koin, _ ->
        var recordItem by remember { mutableStateOf<RecordItem>(T.recordItem(RecordType.ECG_RECORD)) }

        LaunchedEffect("mock") {
            // The constant key "mock" makes this effect run once on entering composition and not
            // again on recomposition; Koin's get throws if AppPreferences has no definition.
            koin.get<AppPreferences>().setMainThemeMode(ThemeMode.DARK)
        }

        RecordItemView(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            recordItem = recordItem,
            isInAcquisition = mapOf(),
            syncStatus = DataSyncStatus.Unknown,
            getTypeName = { it.name },
            onClick = { }
        )
    }
}
