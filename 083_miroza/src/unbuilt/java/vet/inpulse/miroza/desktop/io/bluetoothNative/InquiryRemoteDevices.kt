package vet.inpulse.miroza.desktop.io.bluetoothNative

import javax.bluetooth.DiscoveryAgent
import javax.bluetooth.LocalDevice
import javax.bluetooth.RemoteDevice

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking

/**
 * Runs a general inquiry on the adapter's discovery agent and sends every device found downstream.
 * The producer is closed when the inquiry completes; if the producer is closed earlier while the
 * inquiry is still running, the inquiry is cancelled.
 *
 * @param adapter The BlueCove local device adapter.
 */
private suspend fun ProducerScope<RemoteDevice>.inquiryRemoteDevices(
    adapter: LocalDevice,
    scanner: DesktopBluetoothNativeScanner,
) = with(scanner) {
    val agent = adapter.discoveryAgent
    // Tells awaitClose whether to cancel; it is written from the listener callback as well as
    // here, hence atomic.
    val inquiryActive = atomic(false)

    // Stream devices as they're found
    val deviceListener = discoveryListener(
        deviceDiscovered = { device: RemoteDevice?, _ ->
            if (isActive && device != null) {
                logger.v { "device found: $device" }
                // Blocks the listener's thread until the channel accepts the device, so a full
                // buffer delays rather than drops it.
                trySendBlocking(device)
            }
        },
        inquiryCompleted = {
            logger.v { "inquiry completed" }
            inquiryActive.value = false
            this@inquiryRemoteDevices.close()
        }
    )

    // A scope cancelled before this point never starts an inquiry on the adapter.
    ensureActive()

    // Start device inquiry
    logger.d { "Starting inquiry" }
    agent.startInquiry(
        DiscoveryAgent.GIAC,
        deviceListener,
    )
    // Set only after startInquiry returns; if that call throws, awaitClose is never reached.
    inquiryActive.value = true

    // Suspends until inquiryCompleted closes the channel or the collector cancels; only the latter
    // still needs cancelInquiry.
    awaitClose {
        if (inquiryActive.value) {
            logger.d { "Cancelling inquiry" }
            agent.cancelInquiry(deviceListener)
            logger.d { "Inquiry cancelled" }
        }
    }
}

/**
 * Retrieves devices using the given discovery option and trigger these results downstream one by
 * one.
 */
private suspend fun ProducerScope<RemoteDevice>.retrieveDevicesAndEmitDownstream(
    scanner: DesktopBluetoothNativeScanner,
    agent: DiscoveryAgent,
    option: Int,
): Unit = with(scanner) {
    // Only CACHED and PREKNOWN are handled; any other option emits nothing.
    if (option != DiscoveryAgent.CACHED && option != DiscoveryAgent.PREKNOWN) return

    val optionString = if (option == DiscoveryAgent.CACHED) "CACHED" else "PRE-KNOWN"

    logger.v { "RetrieveDevices ($optionString) - starting" }

    try {
        // A null result from retrieveDevices is treated as no devices.
        agent.retrieveDevices(option)?.asList() ?: emptyList()
    } catch (ex: IllegalArgumentException) {
        logger.w { "RetrieveDevices ($optionString) - error: ${ex.message}" }
        // An IllegalArgumentException is logged and treated as an empty result, so the producer
        // keeps running.
        emptyList()
    }.also { devices ->
        logger.v {
            "RetrieveDevices ($optionString) - result: ${devices.joinToString { it.bluetoothAddress }}"
        }
    }.forEach { device ->
        ensureActive()

        // Suspends while the channel is full; ensureActive above stops emitting once cancelled.
        send(device)
    }
}
