/*
 * Exercises the shared InpulseLogger and its default formatter. The first test wires a
 * channel-backed output into the logger. It then checks that level, filter and lazy message
 * building drop the right events, and that deinit closes the output. The second test formats one
 * event twice with different options and compares the text.
 */
package vet.inpulse.shared.log

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.TimeZone

class InpulseLoggerTest {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. tearDown cancels the
     * whole scope after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Unlimited channels let trySend always succeed without blocking the logger, while the test
     * waits on receive.
     */
    private class ChannelOutput : LoggerOutput {
        val events = Channel<LogEvent>(Channel.UNLIMITED)
        val closed = Channel<Unit>(Channel.UNLIMITED)
        override fun output(logEvent: LogEvent) {
            events.trySend(logEvent)
        }

        override fun close() {
            closed.trySend(Unit)
        }
    }

    /**
     * InpulseLogger is a global object, so its outputs and registrations must be cleared after
     * each test or they leak into the next one.
     */
    @AfterTest
    fun tearDown() {
        InpulseLogger.deinit()
        InpulseLogger.clearAll()
        scope.cancel()
    }

    @Test
    fun `events pass the module level and the output filter, then deinit closes the output`() = runBlocking {
        val output = ChannelOutput()
        InpulseLogger.init(scope)
        // The filter drops every event tagged "noisy", whatever its level.
        InpulseLogger.addOutput("test", output, Dispatchers.Default, LoggerFilter { it.tag != "noisy" })
        // The module is registered at INFO, so the debug call below is dropped before its lambda
        // runs.
        val logger = InpulseLogger.register("monitor", LogLevel.INFO).getLogger("Nibp")
        val noisy = InpulseLogger.register("monitor").getLogger("noisy")
        // The output's collector starts asynchronously; events before it subscribes are lost.
        while (InpulseLogger.logStream.subscriptionCount.value == 0) delay(5)

        var built = false
        logger.d { built = true; "below the module level" }
        noisy.w { "dropped by the filter" }
        logger.e(IllegalStateException("cuff")) { "kept" }

        // Only the ERROR event reaches the output: the debug call is below INFO and the warning is
        // removed by the filter.
        val event = withTimeout(5_000) { output.events.receive() }
        assertEquals("kept", event.message)
        assertEquals("monitor", event.moduleName)
        assertEquals(LogLevel.ERROR, event.level)
        assertEquals("Nibp", event.tag)
        // Confirms that nothing besides "kept" was queued by the time it arrived.
        assertTrue(output.events.isEmpty)
        assertTrue(!built, "a message below the level must not be built")

        // deinit must call close on each added output; the test waits on the closed channel to
        // observe it.
        InpulseLogger.deinit()
        withTimeout(5_000) { output.closed.receive() }
    }

    @Test
    fun `default formatter writes time, level, module, tag, error and colours`() {
        val event = LogEvent(
            time = Instant.fromEpochMilliseconds(1_500),
            level = LogLevel.WARNING,
            moduleName = "core",
            tag = "Tag",
            error = null,
            message = "message"
        )
        // With no colour map there are no escape codes. A time of 1 500 ms in UTC prints with the
        // .500 millisecond suffix, and WARNING shortens to WAR.
        val plain = DefaultLoggerFormatter(colorMap = null, timeFormatter = DefaultInstantFormatter(TimeZone.UTC))
        assertEquals("[1970-01-01T00:00:01.500][WAR] core - Tag: message\n", plain.format(event))

        // The default colour map starts the text with brightYellow for WARNING. Because time and
        // level are off, a leading space remains before the module. The error message follows as "
        // --> boom", and the text ends with a newline and the reset code.
        val coloured = DefaultLoggerFormatter(timeFormatter = null, printLevel = false)
            .format(event.copy(error = RuntimeException("boom")))
        assertTrue(coloured.startsWith("${LogColor.brightYellow} core - Tag: message --> boom\n"))
        assertTrue(coloured.endsWith("\n${LogColor.reset}"))
    }
}
