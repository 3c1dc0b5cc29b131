/*
 * Runs a test app that writes ten log entries, waits three seconds, then shows the log view screen
 * and writes a hundred verbose entries, one per second, while the screen is visible.
 */
package test.ui.logs

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.delay
import test.ui.utils.log
import test.ui.utils.testApplication
import vet.inpulse.app.logs.screens.LogViewScreen
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.shared.log.LogLevel
import kotlin.time.Duration.Companion.seconds

/**
 * Random prefixes for the log messages, so that entries differ from one another.
 */
internal val fruits = listOf(
    "maçã",
    "banana",
    "abacaxi",
    "pera",
    "amora",
    "uva",
    "melancia",
    "melão",
    "mamão",
    "morango",
    "laranja",
    "limão",
)

@Suppress("ktlint:standard:function-naming")
fun main() {
    // Logging is started in extraInitOp, ahead of composition, so the early entries are captured.
    testApplication(
        extraInitOp = {
            get<LogViewModel>().startLogging()
        },
    ) {
        // Starts false, so the first batch is logged before the screen is composed.
        var isVisible by remember { mutableStateOf(false) }

        if (isVisible) {
            Navigator(LogViewScreen())
        }

        // The constant key keeps this effect running once, even when the change to isVisible
        // recomposes the content.
        LaunchedEffect("test") {
            // Each message holds a newline, so the screen has to show multi-line entries.
            repeat(10) { i ->
                log(
                    msg = fruits.random() + " $i" + " - asdljalskdjhl aksdhlkajshd lakjsh dlkjahsdlkjahsdk jhlqweudhleiudho29873hodf2uihndo luhwqd liaujshd lkjashd ,kajsd \n a;sijd;as ; ujd218j3d",
                )
            }
            delay(3.seconds)
            isVisible = true
            repeat(100) { i ->
                log(
                    level = LogLevel.VERBOSE,
                    msg = fruits.random() + " $i" + " - asdljalskdjhl aksdhlkajshd lakjsh dlkjahsdlkjahsdk jhlqweudhleiudho29873hodf2uihndo luhwqd liaujshd lkjashd ,kajsd \n a;sijd;as ; ujd218j3d",
                )
                // Spreads the hundred entries over about a hundred seconds while the screen is on
                // display.
                delay(1.seconds)
            }
        }
    }
}
