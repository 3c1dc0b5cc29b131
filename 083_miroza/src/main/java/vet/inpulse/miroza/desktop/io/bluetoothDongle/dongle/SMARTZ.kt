package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

object SMARTZ : BtApplicationStack()
{
    /**
     * MAC-adress-Pattern
     */
    override val macPattern = Regex("([0-9A-Fa-f]{12})")

    /**
     * Test whether or not the requested port is on Application mode (instead of Interactive mode).
     *
     * @param port
     * @return true when Application mode is active, otherwise - false.
     */
    suspend fun isDongleOnApplicationMode(port: SerialPort): Boolean
    {
        // Clears stale bytes so that output left over from an earlier command cannot be taken as
        // the prompt.
        clearSerialInputBuffer(port, 100)

        // A bare endline makes the dongle echo its prompt. "------->" is the prompt expected only
        // while the application is running.
        return queryDongle(
            port,
            "$endline",
            "------->",
            200,
            50,
            2
        ).success
    }

    /**
     * Test whether or not the requested port is on Interactive mode (instead of Application mode).
     *
     * @param port
     * @return true when Interactive mode is active, otherwise - false.
     */
    suspend fun isDongleOnInteractiveMode(port: SerialPort): Boolean
    {
        clearSerialInputBuffer(port, 100)

        // In Interactive mode the same bare endline is answered with "00", which tells the two
        // modes apart.
        return queryDongle(
            port,
            "$endline",
            "00",
            200,
            50,
            2
        ).success
    }

    /**
     * Switch into Application mode.
     *
     * @param port
     * @return true when mode enabled, otherwise - false.
     */
    suspend fun putDongleToApplicationMode(port: SerialPort): Boolean
    {
        clearSerialInputBuffer(port, 100)

        // Starts the on-dongle application. The quotes around its name are escaped so they reach
        // the dongle literally.
        val commandToPort = "at+run \"smartZ\"$endline"

        val desiredAnswer = "SMARTZ"

        return queryDongle(
            port,
            commandToPort,
            desiredAnswer,
            800,
            100,
            1
        ).success
    }

    /**
     * Cancel the "Inquiry/Scan" operation (if active).
     *
     * @param port
     * @return True when "Inquiry/Scan" operation completed, otherwise - false.
     *
     */
    private suspend fun cancelInquiryOperation(port: SerialPort): Boolean
    {
        logger.d { "cancelInquiryOperation()" }

        val commandToPort = "hcitool stopscan$endline"

        val desiredAnswer = "Scan stopped"

        val result = queryDongle(
            port,
            commandToPort,
            desiredAnswer,
            200,
            50,
            3
        )

        return result.success
    }

    /**
     * Get a friendly name for the requested BT device.
     *
     * @param port
     * @param deviceMac BT address in readable format (with or without a ":" separators).
     * @return device's friendly name (null if not available).
     */
    suspend fun getFriendlyName(port: SerialPort, deviceMac: String): String?
    {
        // Strips ":" so the same form serves as both the hcitool argument and the answer keyword.
        // An address given without separators passes through unchanged.
        val rawMac = deviceMac.readableToRawMac()

        val commandToPort = "hcitool name $rawMac$endline"
        // The five-second initial delay gives the dongle time to complete the remote name request
        // before polling starts. There is only one trial, so a slower answer means no name.
        val answer = queryDongle(
            port,
            commandToPort,
            rawMac,
            5000,
            100,
            1
        ).answerFromPort

        // Output example:
        //    NAME (001122334455):  iPhone Example (122334455)
        // Only the first line of the answer is parsed.
        (answer.split(endline).dropLastWhile { it.isEmpty() }.firstOrNull() ?: return null).let { line ->
            if (!line.contains("  "))
                return null

            // Takes the text after the first double space, so for "NAME (001122334455):  iPhone
            // Example (122334455)" this yields "iPhone Example (122334455)". Any later
            // double-space segments are dropped.
            val btName = line.split("  ").dropLastWhile { it.isEmpty() }.getOrNull(1)?.trim() ?: return null
            // Names shorter than three characters are treated as no name at all.
            return (if (btName.length < 3) null else btName)
        }
    }

    /**
     * Establish SPP connection towards the requested BT device.
     *
     * @param port
     * @param remoteAddress BT address of the device to connect.
     * @return True when successfully connected (false otherwise).
     */
    suspend fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean
    {
        logger.d { "startSPPconnection():" }

        val commandToPort = "rfcomm connect ${remoteAddress.toNonSeparatedString()} $endline"
        val desiredAnswer = "connected to"
        // An answer containing either word ends polling early instead of waiting out the full
        // connect delay.
        val skipWhen = listOf("error", "failed")

        // Clears leftover output so an earlier "connected to" or error line cannot match this
        // attempt.
        clearSerialInputBuffer(port, 1000)
        delay(100)


        // The twelve-second initial delay covers paging and RFCOMM setup. Two trials allow up to
        // about two such waits in total.
        val result = queryDongle(
            port,
            commandToPort,
            desiredAnswer,
            12000,
            100,
            2,
            skipWhen
        )

        return result.success
    }

    /**
     * Stop established SPP connection.
     *
     * @param port
     * @return True when successfully disconnected (false otherwise).
     */
    suspend fun stopSPPconnection(port: SerialPort): Boolean
    {
        // Retries killing the SPP with the SIGINT character until the dongle
        // answers with the disconnection keyword.

        clearSerialInputBuffer(port, 1000)

        // Every pass of the loop rewrites keyword, so the empty start only matters before the
        // first read.
        var keyword = ""
        val desiredKeywords = listOf("Disconnected")
        val sigint = "^"
        // Counts SIGINT attempts. The loop exits once "Disconnected" is seen or count reaches 7,
        // so count <= 6 afterwards means the keyword arrived within six attempts.
        var count = 0

        // Check whether when killing "rfcomm" with SIGINT is answered correctly.
        do
        {
            // The dongle reads "^" as SIGINT for the running rfcomm command. It is sent with no
            // endline because it is a control character, not a command line.
            port.write(sigint)
            keyword = waitForKeywords(
                port,
                desiredKeywords,
                30,
                30
            )

            // Take the chance and update the count.
            ++count

        } while (!(keyword.contains(desiredKeywords[0])) && (count <= 6))

        // Success if we killed "rfcomm" with SIGINT within the allowed attempts.
        return count <= 6
    }

    /**
     *  Remove all separators (:) from a readable mac
     */
    private fun String.readableToRawMac(): String
    {
        var rawMac = this

        rawMac = rawMac.replace(":", "")

        return rawMac
    }

    /**
     * Set inquiry TPL (Transmission Power Level)
     *
     * @param port
     * @param scanPowerLevel the transmission power level (this usually depends on the dongle specifications).
     *
     */
    suspend fun setScanPowerLevel(port: SerialPort, scanPowerLevel: Int)
    {
        // Empty rx buffer.
        clearSerialInputBuffer(port, 1000)

        // Send the command
        port.write("hciconfig inqtpl $scanPowerLevel$endline")
        delay(10)
    }

    /**
     * Force No-Scan Mode
     *
     * @param port
     *
     */
    suspend fun setNoScanMode(port: SerialPort)
    {
        clearSerialInputBuffer(port, 1000)

        // The three commands are sent without reading any answers. The short pauses only space the
        // writes apart.
        port.write("hciconfig noleadv$endline")
        delay(10)

        port.write("hcitool noleadv$endline")
        delay(10)

        port.write("hciconfig noscan$endline")
        delay(10)
    }

    /**
     * Query the local device MAC
     *
     * @param port
     * @return the MAC address (otherwise null)
     *
     */
    suspend fun getLocalDevice(port: SerialPort): String?
    {
        val commandToPort = "hcitool dev $endline"
        // Positional arguments here are the keyword "Device:", an initial delay of 300 ms, polling
        // every 100 ms and 3 trials.
        val originalAnswer = queryDongle(port, commandToPort, "Device:", 300, 100, 3).answerFromPort
        // Returns the first twelve-hex-digit run in the answer, or null when none appears.
        // Separated forms with ":" do not match this pattern.
        val result = macPattern.find(originalAnswer)?.value

        return result
    }


    /**
     * This type of adapter only allows time as entrance parameter of the inquiry. The inquiry
     * is cancelled once the timeout has elapsed, even if the discovery has not finished yet.
     */
    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Flow<RemoteAddress> = flow {
        logger.d { "start inquiryDevices()" }
        try {
            // For example, 10 seconds gives a 10000 ms loop bound.
            val timeoutInMs = timeOutSecs * 1000
            clearSerialInputBuffer(port, timeoutInMs)

            delay(100)

            // In this device the length parameter is given in seconds
            val command = "hcitool scan --length=${timeOutSecs}${endline}"
            port.write(command)
            var answer = ""
            var accumulatedTime = 0L
            val stepTime = 100L
            var addresses: RemoteAddress

            while (coroutineContext.isActive && accumulatedTime < timeoutInMs) {
                // Not good practice, but when field is not set, the operation blocks till future content is availabe
                delay(stepTime)
                // Only the delays are counted, so time spent reading makes the real wait a little
                // longer.
                accumulatedTime += stepTime

                // readString may return null when nothing has arrived, which adds nothing to the
                // buffer.
                answer += port.readString() ?: ""
                logger.d{"inquiry step: $answer"}
                if(answer.contains(endline) || answer.contains("\n") ) {
                    // A limit of 2 splits off only the first line; the rest stays in answer for
                    // the next step.
                    val split = answer.split(Regex(endline), 2).toTypedArray()
                    val ans = split[0]
                    macPattern.find(ans)?.value?.let {
                        addresses = RemoteAddress.fromNonSeparatedMac(it)
                        emit(addresses)
                    }
                    answer = split[1]
                }
            }
        }
        finally {
            logger.d { "finishing inquiry" }
            // Runs without cancellation so the cancel command still reaches the adapter when the
            // collector stops the flow or the time runs out.
            withContext(NonCancellable) {
                cancelInquiryOperation(port)
            }
        }
    }
}
