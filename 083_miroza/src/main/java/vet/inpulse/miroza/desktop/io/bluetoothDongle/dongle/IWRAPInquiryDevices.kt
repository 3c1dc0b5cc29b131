/*
 * Runs a Bluetooth inquiry on an IWRAP dongle over a serial port and emits each found device
 * address as a cold flow, polling replies until the inquiry time has passed and cancelling the
 * inquiry on exit.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle

import jssc.SerialPort

import kotlin.math.ceil

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

internal fun inquiryDevices(timeOutSecs: Int, port: SerialPort): Flow<RemoteAddress> =
    flow<RemoteAddress> {
        try {
            // Converts seconds to 1.28 s units, rounding up: 10 s gives ceil(7.81) = 8.
            val inquiryTimeout = ceil(timeOutSecs / 1.28).toInt()

            IWRAP.clearSerialInputBuffer(port, inquiryTimeout)
            delay(200L)

            val command = "INQUIRY $inquiryTimeout${IWRAP.endline}"
            with(IWRAP) { port.write(command) }

            IWRAP.logger.i { "--> Inquiry input:$command" }

            // 8 units give 10240 ms of polling, covering the whole inquiry.
            val timeoutInMs = inquiryTimeout * 1280
            var answer = ""
            var accumulatedTime = 0L
            val stepTime = 100L

            while (accumulatedTime < timeoutInMs) {
                delay(stepTime)
                accumulatedTime += stepTime

                answer += port.readString() ?: ""
                if (answer.contains(IWRAP.endline)) {
                    // Splits off only the first complete line and keeps the remainder, so at most
                    // one line is handled per 100 ms step.
                    val split = Regex(IWRAP.endline).split(answer, 2).toTypedArray()
                    val line = split[0]
                    // Lines without a MAC match emit nothing.
                    IWRAP.macPattern.find(line)?.value?.uppercase()
                        ?.let { emit(RemoteAddress(it)) }

                    answer = split[1]
                }
            }
        } finally {
            // Stop the inquiry on the dongle even when the collector is cancelled.
            withContext(NonCancellable) {
                IWRAP.tryCancelInquiryOperation(port)
            }
        }
    }
