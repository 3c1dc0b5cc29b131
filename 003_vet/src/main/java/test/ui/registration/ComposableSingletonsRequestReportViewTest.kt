/*
 * Shows RequestReportView on its own, in one fixed selection state, for manual viewing. The stored
 * lambda ignores its Koin and ApplicationScope arguments, so it needs no injected dependencies and
 * never touches the window. The view sits in a full-size column with the theme's background
 * colour, with its content placed at the top and start. Uuid.random() runs inside the composable
 * body, so the three centers get new ids each time the content is composed.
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
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import org.koin.core.Koin
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineCenterItem
import vet.inpulse.app.registration.views.records.ecg.RequestReportView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Keeps the content as a single shared value, so the launcher in RequestReportViewTest.kt can call
 * it through this object.
 */
object ComposableSingletonsRequestReportViewTest {
    /**
     * The opt-in is needed because Uuid.random() belongs to the experimental kotlin.uuid API, and
     * the compiler rejects calls to that API without it.
     */
    @OptIn(ExperimentalUuidApi::class)
    internal val requestReportViewTest: @Composable (Koin, ApplicationScope) -> Unit = { _, _ ->
        Column(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The view gets the Loaded selection state with three centers, exactly one of them
            // already requested, so both kinds of rows show. Every callback is a no-op, so
            // tapping items, confirming or retrying changes nothing and the state stays fixed.
            RequestReportView(
                requestReportState = RequestReportState.SelectTelemedicineCenter.Loaded(
                    listOf(
                        TelemedicineCenterItem(
                            IncloudTelemedicineCenterDTO(id = Uuid.random(), name = "Telemed 1", null, hasPremiumPrivileges = false),
                            alreadyRequested = false
                        ),
                        TelemedicineCenterItem(
                            IncloudTelemedicineCenterDTO(id = Uuid.random(), name = "Telemed 2", null, hasPremiumPrivileges = false),
                            alreadyRequested = true
                        ),
                        TelemedicineCenterItem(
                            IncloudTelemedicineCenterDTO(id = Uuid.random(), name = "Telemed 3", null, hasPremiumPrivileges = false),
                            alreadyRequested = false
                        ),
                    )
                ),
                onSelectTelemedicineCenterRequest = {},
                onCheckoutConfirmRequest = {},
                onTryAgainRequest = {},
                onCompleteButtonRequest = {},
            )
        }
    }
}
