/*
 * Renders EcgRecordProfileView once with fixed sample text, empty collections and no-op callbacks,
 * so the view can be shown without live data. A single stored composable lambda carries all of
 * these values.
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
 * As an object, the lambda is created once and then reused, not rebuilt on each use.
 */
object `ComposableSingletons$EcgRecordProfileViewTestKt` {

    /**
     * Neither the Koin receiver nor the ApplicationScope argument is used. Arguments are passed by
     * position, so their order must match EcgRecordProfileView's parameter order exactly. Every
     * trailing callback is an empty lambda, so user actions have no effect.
     */
    internal val `lambda$789137337`: @Composable Koin.(ApplicationScope) -> Unit =
        {
            val modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
            val date = "01/01/2024 10:00"
            val id = "123"
            val patientName = "John Doe"
            val requestingDoctor = "Dr. Smith"
            val reviewingDoctor = "Dr. Smith"
            val classification = "AS"
            val history = "tava tudo bem no começo mas morreu"
            val medication = "Morphine"
            val errorText = "Erro ao sincronizar"

            EcgRecordProfileView(
                modifier,
                date,
                id,
                patientName,
                requestingDoctor,
                reviewingDoctor,
                classification,
                history,
                medication,
                emptyList(),
                emptyList(),
                false,
                emptyMap(),
                true,
                true,
                null,
                errorText,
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
                {},
                {},
            )
        }
}
