/*
 * Supplies a composable lambda that draws EcgRecordProfileView with fixed text values, empty lists
 * and maps, fixed booleans, one null and do-nothing callbacks, so the view can be shown without
 * real record data; the lambda runs with a Koin receiver and takes an ApplicationScope argument.
 */
package test.ui.registration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import org.koin.core.Koin
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView

/**
 * As an object, it gives every caller the same content lambda; that lambda uses neither its Koin
 * receiver nor the ApplicationScope it is passed, and its last callback takes one argument and
 * ignores it.
 */
object EcgRecordProfileViewTestLambda {
    // Preview content for the ECG record profile screen, filled with sample data and no-op callbacks
    val content: @Composable Koin.(ApplicationScope) -> Unit = {
        EcgRecordProfileView(
            Modifier.fillMaxWidth().padding(horizontal =  16.dp, vertical = 8.dp),
            "01/01/2024 10:00",
            "123",
            "John Doe",
            "Dr. Smith",
            "Dr. Smith",
            "AS",
            "tava tudo bem no começo " +
                    "mas morreu" ,
            "Morphine",
            emptyList(),
            emptyList(),
            false,
            emptyMap(),
            true,
            null,
            "Erro ao sincronizar",
            false,
            emptyMap(),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            { _ -> }
        )
    }
}
