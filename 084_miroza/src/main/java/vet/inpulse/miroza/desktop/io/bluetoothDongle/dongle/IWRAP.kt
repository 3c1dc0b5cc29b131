package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort
import jssc.SerialPortException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

/**
 * Bluetooth application stack for the IWRAP firmware of the Bluetooth dongle.
 */
object IWRAP : BtApplicationStack() {
    /**
     * Matches six colon-separated hex pairs in either case, for example 15:83:DF:0B:E0:06. This
     * pattern is used to find and slice the MACs out of LIST replies.
     */
    private val macPatternRegex = Regex("([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})")
    private const val UUID_SPP = "1101"
    private const val SYNTAX_ERROR = "SYNTAX ERROR"

    override val macPattern: Regex
        get() = macPatternRegex

    override fun inquiryDevices(port: SerialPort, timeOutSecs: Int): Flow<RemoteAddress> {
        return inquiryDevices(timeOutSecs, port)
    }

    /**
     * Stops the ongoing process of inquiry presently underway.
     *
     * This method sends the "IC" or _CANCEL INQUIRY_ command to the dongle. Following this, it confirms
     * the success of the command by seeking for the "INQUIRY" keyword in the response from the device attached
     * to the specified [port].
     *
     * The query uses a timeout of 300 milliseconds and a delay of 50 milliseconds, and is tried three times
     * before deeming it unsuccessful and returning false.
     *
     * @param port The serial port to which the dongle is connected.
     * @return [Boolean] false if the operation failed, true if the operation was successful.
     */
    private suspend fun cancelInquiryOperationAndWaitResponse(port: SerialPort): Boolean {
        logger.d { "cancelInquiryOperationAndWaitResponse()" }

        val command = "IC ${endline}"
        val desiredAnswer = "INQUIRY"
        val result = queryDongle(port, command, desiredAnswer, 300, 50, 3)
        return result.success
    }

    /**
     * Attempts to stop the inquiry operation currently occurring for the given port.
     *
     * @param port The port where the dongle is connected.
     */
    internal suspend fun tryCancelInquiryOperation(port: SerialPort) {
        logger.d { "tryCancelInquiryOperation()" }

        // The launched job is joined by coroutineScope, so the caller still suspends until
        // cancelling has finished or every attempt has been used.
        coroutineScope { launch {
            var inquiryCanceled: Boolean = false
            // Makes up to three outer attempts, each of which itself retries the query three
            // times. A SerialPortException is logged and does not stop the next attempt.
            for (i in 0..2)
            {
                try {
                    inquiryCanceled = cancelInquiryOperationAndWaitResponse(port)
                    if (inquiryCanceled)
                        break
                } catch (e: SerialPortException) {
                    logger.e { e.message ?: "Unexpected Serialport error" }
                }
            }
        }}
    }

    /**
     * Queries a connected device for its friendly name using a given MAC address.
     *
     * Sends a "NAME" command [endline] with the given MAC address, and awaits a response from the device.
     * If the response is valid and the MAC address can be found in the response, the friendly name (if it exists) is returned.
     * The response must include the MAC address and "NAME ", followed by the friendly name enclosed in quotes.
     * If none of these conditions can be met, the function returns null.
     *
     * The SerialPort [port] to which the MAC address belongs needs to be correctly setup before this function is called.
     *
     * @param port The serial connection to which the [deviceMac] address is linked.
     * @param deviceMac The MAC address of the device whose friendly name is required.
     * @return The friendly name of the device linked to the provided MAC address, or null if not found or an error occurred.
     *
     * @sample
     * val deviceName = getFriendlyName(myPort, "00:11:22:33:44:55")
     */
    suspend fun getFriendlyName(port: SerialPort, deviceMac: String): String? {
        var friendlyName: String? = null
        val command="NAME $deviceMac$endline"
        val answer: QueryResult = queryDongle(
            port,
            command,
            "NAME ",
            8_000,
            500,
            1,
            listOf(SYNTAX_ERROR)
        )
        if (answer.success) {
            // The MAC check ignores case, so a reply in upper case still matches a lower-case
            // deviceMac.
            if(answer.answerFromPort.contains(deviceMac, true)) {
                // The name is the text between the first pair of double quotes. For example, NAME
                // 00:11:22:33:44:55 "Sensor" gives Sensor, and a reply without a quote gives null.
                val partsFromName = Regex("\"").split(answer.answerFromPort)
                if (partsFromName.size >= 2) {
                    friendlyName = partsFromName[1]
                }
            }
        }
        return friendlyName
    }

    /**
     * Clears all previously connected device pairs from the dongle.
     *
     * It clears the serial input buffer, sends the "SET BT PAIR *" command and then waits briefly.
     * This can be used to free up RFCOMM slots held by old pairs.
     *
     * @param port The serial port where the Bluetooth module is connected
     */
    suspend fun clearOldPairs(port: SerialPort) {

        logger.d { "cleaning old BT pairs" }
        val command = "SET BT PAIR *$endline"
        // Stale bytes are flushed first so they are not mistaken for the reply to a later query.
        // No reply to the pair-clear command is checked.
        clearSerialInputBuffer(port, 100)
        port.write(command)
        delay(100)
    }

    /**
     * Initiates a Bluetooth Serial Port Profile (SPP) connection with the specified device and port.
     *
     * This function sends a "CALL" command to the specified port, including the target device's MAC address and the UUID of the SPP connection (1101 for the Serial Port profile),
     * and the RFCOMM connection type, with a specific command ending. It checks the response from the port to verify if the SPP connection has been successfully initiated.
     *
     * If a "no carrier" response is detected in the port's answer - indicating that no carrier was available for the connection - it clears all old device pairs and retries the connection.
     *
     * @param port The serial port to be used for the connection.
     * @param remoteAddress The destination RemoteAddress, containing the MAC address of the remote Bluetooth device.
     * @return A boolean indicating the success of the connection: true if successful, false otherwise.
     */
    suspend fun startSPPconnection(port: SerialPort, remoteAddress: RemoteAddress): Boolean {
        val command = "CALL ${remoteAddress.macAddress} ${UUID_SPP} RFCOMM$endline"
        val result = startSPPconnectionQuery(port, command)
        if(!result.success) {
            // Only "no carrier" triggers the cleanup and a single retry. Any other failure is
            // returned unchanged.
            if(result.answerFromPort.contains("no carrier", true)) {
                logger.d { "Failed to start SPP connection, carrier was not available. I'll clean pairs and retry" }
                clearOldPairs(port)
                //Last attempt
                val secondResult = startSPPconnectionQuery(port, command)
                return secondResult.success
            } else {
                //For others errors, simply abort
                return result.success
            }
        } else {
            return true
        }
    }

    /**
     * This function is used to disconnect a device that is connected from a specific port
     * by sending a 'CLOSE' command that includes a connection ID. It waits for the expected response from the port.
     * The function returns a boolean indicating whether the device is successfully disconnected or not,
     * backed by the received response.
     *
     * @param port The SerialPort from which the device is to be disconnected
     * @param connectionId The unique identifier of the connection that needs to be closed
     * @return A Boolean indicating whether the device was successfully disconnected
     */
    suspend fun disconnectDevice(port: SerialPort, connectionId: String): Boolean {
        val command = "CLOSE $connectionId$endline"
        val expectedAnswer = "NO CARRIER"
        val result = queryDongle(
            port,
            command,
            expectedAnswer,
            800,
            200,
            1,
            listOf(SYNTAX_ERROR)
        )
        return result.success
    }

    /**
     * Lists all connected devices based on the connection IDs and their corresponding MAC addresses.
     *
     * The method sends a query to a attached hardware to acquire the current connected devices and their respective MAC addresses
     * and connection IDs. It does this by sending a "LIST" [endline] command to the hardware
     * element that represents a list of bluetooth devices connected to the application.
     *
     * The SerialPort [port] needs to be configured and opened before calling this function.
     *
     * If the query is successful, it then goes through the hardware's answer, checking for MAC addresses
     * and their corresponding connection IDs. When it finds a line containing "LIST" and a MAC address
     * it adds the connection ID and MAC address into a [Map].
     *
     * In the case that the query fails or no devices are found, an empty [Map] is returned.
     *
     * @param port The serial port where the hardware is attached.
     * @return A [Map] with connectionIds as the keys, and MAC addresses of the corresponding connected devices as their values
     *
     * @sample
     * listConnectedDevices(port)
     */
    suspend fun listConnectedDevices(port: SerialPort): Map<String, String> {
        val actualConnections: HashMap<String, String> = HashMap()
        val command = "LIST$endline"

        val queryResult = queryDongle(port, command, "LIST ", 400, 100, 2)
        if(!queryResult.success)
            // A failed query gives an empty map.
            return actualConnections
        var answer = queryResult.answerFromPort

        // A count of zero or less, or one that can't be read, returns the empty map without
        // parsing anything.
        val numberOfConnections = getNumber(answer, "LIST ")

        if(numberOfConnections <= 0)
            return actualConnections

        /*
         * If the first answer seems incomplete, further data is read from the port,
         * at most 5 times.
         */
        var reads = 0
        // Counts the MAC addresses found, which is one less than the pieces left after splitting on
        // them. The loop below stops once it reaches the reported connection count.
        var currentData=answer.split(macPattern).size - 1
        var doRead=false
        // Reads more data while fewer MACs than reported connections have arrived, giving up after
        // five extra reads spaced 100 ms apart. Each pass sleeps, then reads on the next pass.
        while (true) {
            if(doRead){
                // readString may return null, and string concatenation would then append the text
                // "null". That does no harm here because only MAC-bearing lines are parsed.
                answer += port.readString()
                doRead=false
                continue
            }
            if(numberOfConnections <= currentData)
                break
            // The post-increment means the check sees 0 to 5 before counting up, so at most six
            // delays and five reads happen before the loop gives up.
            if(reads++ >= 5)
                break
            delay(100)
            doRead=true
        }

        for (line in answer.split(Regex(endline))) {
            //"(?s)" lets '.' also match line breaks
            if (line.matches(Regex("(?s).*$macPattern(?s).*")) && line.contains("LIST")){
                //the text before the first MAC address tells where the MAC starts
                val patterns = line.split(macPattern)
                // e.g. LIST 0 15:83:DF:0B:E0:06 C A2DP
                val numCharsBeggining = patterns[0].length
                //Now we use length of the beggining to point to the pattern
                val macFound = line.substring(numCharsBeggining, numCharsBeggining + 17)
                //connectionId is located just after LIST string and space
                val indexEndOfWordList = line.indexOf("LIST ") + 5
                //we take 1 character as connection id position
                val connectionId = line.substring(indexEndOfWordList, indexEndOfWordList + 1)

                actualConnections[connectionId] = macFound
            }
        }
        return actualConnections
    }

    /**
     * Determines whether a serial device (dongle) is ready for communication and operation or not.
     *
     * This method clears the serial input buffer, sends an "AT" [endline] command to the dongle, then waits for an "OK" reply to assess
     * if the dongle is ready for further communication. The query uses a timeout of 100 ms and a delay of 20 ms,
     * and is tried at most two times.
     *
     * It is expected that the input serial port is already open and able to support communication with
     * the connected dongle.
     *
     * @param port The input serial port (established connection) that the dongle is connected to.
     * @return A boolean value indicating the dongle's readiness status: true if the dongle is ready to
     * communicate, and false if the dongle fails to respond with a correct "OK".
     *
     * @sample
     * val isReady = isDongleReady(serialPort)
     * if(isReady) {
     *     println("The dongle is ready for communication.")
     * } else {
     *     println("The dongle is not ready for communication.")
     * }
     * @see queryDongle
     */
    suspend fun isDongleReady(port: SerialPort): Boolean {
        // Leftover output is cleared so an old "OK" cannot pass as the reply to this AT.
        clearSerialInputBuffer(port, 100)
        val command = "AT$endline"
        val expectedAnswer = "OK"
        val result = queryDongle(port, command, expectedAnswer, 100, 20, 2)
        return result.success
    }

    /**
     * This function stops the SPP (Serial Port Profile) communication line.
     *
     * This method waits 1050 milliseconds, sends "+++" to the dongle to stop the ongoing SPP connection, pauses for a period of 1050 milliseconds to allow the
     * command to be processed, reads the input stream from the port and returns true if it finds the string "READY",
     * otherwise it returns false.
     *
     * @param port The SerialPort instance to be stopped.
     * @return A Boolean indicating the success of stopping the SPP communication. True on successful termination, false if writing failed or "READY" was not received.
     */
    suspend fun stopSPPconnection(port: SerialPort): Boolean {
        // The guard time before and after "+++" keeps the escape sequence apart from data traffic.
        // Without the silence on both sides, the firmware could treat the bytes as ordinary
        // payload.
        delay(1050)
        if(!port.writeString("+++"))
            return false
        delay(1050)
        val receivedString = port.readString()
        // readString may return null when nothing has arrived, and that is treated as failure.
        return receivedString != null && receivedString.contains("READY")
    }

    /**
     * Sends a command to a connected device to attempt a reconnection to that device.
     *
     * It sends a "SELECT" command with the specified connectionId and the predefined endline suffix,
     * then waits for the reply from the device.
     * The function returns false if the response includes "SYNTAX ERROR", otherwise it returns true.
     *
     * @param port The useful serial port of our device.
     * @param connectionId The unique identifier of the connection to be reconnected.
     * @return A boolean indicating whether the reconnection was successful.
     */
    suspend fun reconnect(port: SerialPort, connectionId: String) : Boolean {
        val command ="SELECT $connectionId$endline"
        val expectedAnswer = SYNTAX_ERROR
        val result = queryDongle(port, command, expectedAnswer, 200, 50, 1)
        // Success is inverted because the query looks for SYNTAX ERROR. Any other reply, including
        // silence within 200 ms, counts as a successful reconnect.
        return !result.success
    }

    private suspend fun startSPPconnectionQuery(port:SerialPort, command: String) : QueryResult {
        // Connection setup can take up to 10 s. "error" or "no carrier" ends the wait early
        // instead of running out the timeout.
        return queryDongle(port, command, "CONNECT ", 10_000, 100, 1, listOf("error", "no carrier"))
    }
}
