/*
 * Holds fixed composable lambdas that draw the pending report request list screen with do-nothing
 * navigation callbacks and a pending count of 5. The first two wrap the screen in
 * PreviewableScreenPadding, while the third draws it bare inside an AnimatedContentScope. The
 * lambdas share no state and need no call order.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object `ComposableSingletons$TelemedicinePendingReportRequestsListScreenKt` {
    /**
     * Lambdas sem estado (singletons estáticos)
     */
    internal val `lambda$186496818`: @Composable () -> Unit =
        {
            PreviewableScreenPadding {
                // Both callbacks drop their arguments, so taps on a request or on completed
                // requests navigate nowhere.
                TelemedicinePendingReportRequestsListScreen(
                    onNavigateToSendReport = { _, _, _ -> },
                    onNavigateToCompletedRequests = { _, _ -> },
                    pendingRequestsToReviewNumber = 5,
                )
            }
        }

    internal val `lambda$259831683`: @Composable () -> Unit =
        {
            PreviewableScreenPadding {
                TelemedicinePendingReportRequestsListScreen(
                    onNavigateToSendReport = { _, _, _ -> },
                    onNavigateToCompletedRequests = { _, _ -> },
                    pendingRequestsToReviewNumber = 5,
                )
            }
        }

    /**
     * The String argument is discarded, so every content key shows the same screen.
     */
    internal val `lambda$1056713261`: @Composable AnimatedContentScope.(String) -> Unit =
        { _ ->
            TelemedicinePendingReportRequestsListScreen(
                onNavigateToSendReport = { _, _, _ -> },
                onNavigateToCompletedRequests = { _, _ -> },
                pendingRequestsToReviewNumber = 5,
            )
        }
}
