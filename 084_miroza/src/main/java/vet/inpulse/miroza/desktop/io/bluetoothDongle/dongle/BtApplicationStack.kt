/*
 * Provides a base for Bluetooth dongle stacks that are driven by text commands over a serial port.
 * Subclasses supply a MAC pattern and a device inquiry that emits addresses as a flow, and they
 * use the shared helpers here for the serial traffic. queryDongle writes a command, then calls
 * waitForKeywords, which adds up reads until a keyword appears or its time budget runs out.
 * queryDongle repeats this while the expected answer is missing. clearSerialInputBuffer writes
 * newlines, waits for them to drain through flush, then throws away pending input.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.Flow
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.util.contains
import vet.inpulse.miroza.desktop.io.bluetoothDongle.DongleException
import vet.inpulse.shared.log.LoggerInterface

abstract class BtApplicationStack {
    internal val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    internal abstract val macPattern: Regex

    /**
     * Marks where getNumber stops reading a number.
     */
    internal val endline: String = String(byteArrayOf(13, 10)) //  \r\n

    protected data class QueryResult(
        val success: Boolean,
        val answerFromPort: String,
    )

    abstract fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Flow<RemoteAddress?>

    /////////////////////////
    // Auxiliar functions //
    ///////////////////////
    // Waits until any of the [keyWords] appears in the accumulated answer, or the timeout is reached.
    protected suspend fun waitForKeywords(
        port: SerialPort,
        keyWords: List<String>,
        timeOutMillis: Int,
        microSleep: Int
    ): String {
        var answer = ""
        var counterTime = 0
        var expectedAnswerFound = false
        //
        while (coroutineContext.isActive && !expectedAnswerFound && counterTime <= timeOutMillis) {
            // Wait a bit in between each loop
            delay(microSleep.toLong())
            val strRead = port.readString()
            logger.v { "getExpectedAnswer -> block: $strRead  counter: $counterTime" }
            if (strRead != null) {
                // Add block to answer
                answer += strRead
                //Is expected answer in the block? If true stop running loop.
                if (answer.contains(keyWords, true)) {
                    expectedAnswerFound = true
                }
            }
            // Elapsed time counts only the sleeps, so with timeOutMillis 1000 and microSleep 100
            // the loop makes at most 11 passes (counter 0 through 1000).
            counterTime += microSleep
        }
        return answer
    }

    protected suspend fun queryDongle(
        port: SerialPort,
        command: String,
        expectedAnswer: String,
        timeOut: Int,
        microSleep: Int,
        numTries: Int,
        skipKeywords: List<String> = listOf(),
    ): QueryResult {
        var tries = 0
        var answer = ""
        val keywords: MutableList<String> = mutableListOf(
            expectedAnswer,
        )
        // Skip keywords end a wait early but never count as success, because only expectedAnswer
        // is checked afterwards, so the command is sent again.
        keywords.addAll(skipKeywords)

        logger.d { "queryDongle() - CMD: <${command.trim()}>. ExpectedAnswer: <$expectedAnswer>. Keywords: <$keywords>" }
        var expectedAnswerFound = false
        // The post-increment allows exactly numTries writes; with numTries 3, tries 0, 1 and 2
        // pass the check.
        while (coroutineContext.isActive && port.isOpened && !expectedAnswerFound && tries++ < numTries) {
            port.write(command)
            logger.d { "queryDongle() - command: $command.  try #$tries:  Calling getExpectedAnswer" }
            answer = waitForKeywords(port, keywords, timeOut, microSleep)
            // Each try replaces the previous answer, so only the last try's text is returned.
            expectedAnswerFound = answer.contains(expectedAnswer, ignoreCase = true)
        }
        logger.d { "dongle answer from command <$command>. Answer: <$answer>" }
        return QueryResult(expectedAnswerFound, answer)
    }

    private suspend fun flush(port: SerialPort, timeOutMillis: Int): Boolean {
        val start = System.currentTimeMillis()
        val limit = start + timeOutMillis
        var now = start
        // Polls every 10 ms until the output buffer is empty or the deadline passes; the result
        // tells whether it drained.
        while (port.outputBufferBytesCount != 0 && now < limit) {
            delay(10)
            now = System.currentTimeMillis()
        }
        return port.outputBufferBytesCount == 0
    }

    internal suspend fun clearSerialInputBuffer(port: SerialPort, flushTimeoutInMs: Int): Boolean {

        repeat(2) {
            port.write("\n")
            // Gives up before reading if a newline did not drain in time, leaving the input
            // untouched.
            if (!flush(port, flushTimeoutInMs)) {
                return false
            }
        }

        //  Let pending input arrive, then discard it.
        delay(50)
        port.readBytes()
        delay(20)
        return true
    }

    // Returns the value of the number from a sentence after a specified keyword
    protected fun getNumber(sentence: String, keyWord: String): Int {
        // For example, "COUNT: 5\r\n" with keyword "COUNT:" gives startNum 6 and endNum 8, so " 5"
        // trims to 5; text that is not a number gives -1.
        val initial = sentence.indexOf(keyWord)
        val startNum = initial + keyWord.length
        val endNum = sentence.indexOf(endline, startNum)
        val trimmedString = sentence.substring(startNum, endNum).trim { it <= ' ' }

        return trimmedString.toIntOrNull() ?: -1
    }

    /**
     * Turns a false result from writeString into a DongleException, so callers do not wait for
     * replies to a command that was never written.
     */
    internal fun SerialPort.write(msg: String) {
        if (!writeString(msg)) {
            throw DongleException("Failed to write on Dongle's serial port $portName")
        }
    }
}
