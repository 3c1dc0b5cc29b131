package vet.inpulse.app.logs

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.appLogModule
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.util.LocalConfig
import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LogLevel

/**
 * About -> Logs: the log window shows the program's one log buffer (the Koin LogViewModel that
 * InpulseApp starts), so lines logged before it opened are there; its filter, pause and clear act
 * on that buffer. Module levels come from ~/.inpulse-app.json ("logLevels").
 */
class LogsTest {

    @Test
    fun theLogWindowShowsWhatTheProgramLoggedAndTheLocalConfigSetsModuleLevels() = AppTestEnvironment().use { env ->
        InpulseLogger.init(GlobalScope)
        // The previous level is saved so it can be restored at the end, since appLogModule is
        // shared beyond this test.
        val level = appLogModule.level
        configureLoggersLevels(LocalConfig(logLevels = mapOf("application" to "verbose")))
        assertEquals(LogLevel.VERBOSE, appLogModule.level)

        val buffer = env.koin.get<LogViewModel>()
        // The buffer is the Koin LogViewModel, so lines logged anywhere in the program land in it.
        buffer.startLogging()
        val logger = appLogModule.getLogger("LogsTest")
        runBlocking {
            // The output is attached by the logger's collector shortly after startLogging.
            withTimeout(20_000) {
                // Re-log every 100 ms until the line appears, because lines logged before the
                // collector attaches the output are not shown. The wait is capped at 20 s.
                while (buffer.logs.value.none { "abacaxi" in it.text }) {
                    logger.d { "abacaxi" }
                    delay(100)
                }
            }
            logger.w { "banana" }
            withTimeout(20_000) { buffer.logs.first { logs -> logs.any { "banana" in it.text } } }

            // The filter "BANANA" matches the lowercase "banana", so filtering ignores case.
            buffer.changeFilter("BANANA")
            assertTrue(buffer.logs.value.isNotEmpty())
            assertTrue(buffer.logs.value.all { "banana" in it.text }, "${buffer.logs.value}")

            buffer.togglePause()
            logger.w { "banana paused" }
            // Give a line that slipped past the pause time to arrive before checking that it is
            // absent.
            delay(500)
            assertTrue(buffer.logs.value.none { "banana paused" in it.text })

            // Resume first, so the buffer is left unpaused after the test.
            buffer.togglePause()
            buffer.clearLogs()
            assertTrue(buffer.logs.value.isEmpty())
        }
        buffer.stopLogging()
        appLogModule.level = level
    }
}
