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

object SMARTZ {

    /**
     * This type of adapter only allows time as entrance parameter of the inquiry. The inquiry
     * is cancelled once the timeout has elapsed, even if the discovery has not finished yet.
     */
    fun inquiryDevices(timeOutSecs: Int, port: SerialPort): Flow<RemoteAddress> = flow {
        logger.d { "start inquiryDevices()" }
        try {
            // For example, 10 seconds gives a 10000 ms loop bound.
            val timeoutInMs = timeOutSecs * 1000
            clearSerialInputBuffer(port, timeoutInMs)

            delay(100)

            // In this device the length parameter is given in seconds
            val command = "hcitool scan --length=${timeOutSecs}${endline}"
            write(port, command)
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
