/*
 * Composable test harness that logs a first batch of ten messages, waits three seconds, then flips
 * a remembered flag so a Navigator shows the log view screen. It then keeps logging one hundred
 * verbose messages, one per second, while the screen is visible.
 */
package test.ui.logs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.ApplicationScope
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.delay
import org.koin.core.Koin
import test.ui.utils.log
import vet.inpulse.app.logs.screens.LogViewScreen
import vet.inpulse.shared.log.LogLevel
import kotlin.time.Duration.Companion.seconds

@Composable
fun Koin.LogViewTest(scope: ApplicationScope) {
    var isShowing by remember {
        mutableStateOf(false)
    }
    if (isShowing) {
        Navigator(LogViewScreen())
    }
    // The constant key launches this coroutine once and keeps it across recompositions; it is
    // cancelled when the composable leaves.
    LaunchedEffect("test") {
        repeat(10) {
            log("${fruits.random()} $it - asdljalskdjhl aksdhlkajshd lakjsh dlkjahsdlkjahsdk jhlqweudhleiudho29873hodf2uihndo luhwqd liaujshd lkjashd ,kajsd \n a;sijd;as ; ujd218j3d")
        }
        delay(3.seconds)
        // Set only after the first ten log calls, so the screen opens on existing entries and then
        // receives new ones.
        isShowing = true
        repeat(100) {
            log("${fruits.random()} $it - asdljalskdjhl aksdhlkajshd lakjsh dlkjahsdlkjahsdk jhlqweudhleiudho29873hodf2uihndo luhwqd liaujshd lkjashd ,kajsd \n a;sijd;as ; ujd218j3d", level = LogLevel.VERBOSE)
            delay(1.seconds)
        }
    }
}
