/*
 * Turns scanner events and device sightings into snapshots for locating devices. Scanner events
 * are grouped into a per-interface map that is emitted again after each event. validDevices keeps
 * a device until it goes unreported for expirationTime and publishes the set every period.
 * aggregate collects its upstream in repeated passes and drops devices missing from the latest
 * pass, matching devices by MAC address and interface.
 */
package vet.inpulse.miroza.core.locator

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.log.mirozaLogModule

private val logger = mirozaLogModule.getLogger(DeviceLocatorUtils::class.simpleName ?: "")


/**
 * Every interface gets an empty set up front, so the first emission already covers all interfaces
 * and the lookup below finds an entry for every event type.
 */
fun Flow<InterfaceScannerEvent>.combineToDeviceLocatorEvents() = flow<Map<IOOperator.Interface, Set<InterfaceScannerEvent>>> {
    val events = mutableMapOf<IOOperator.Interface, Set<InterfaceScannerEvent>>().apply {
        IOOperator.Interface.entries.forEach { put(it, mutableSetOf()) }
    }

    emit(events)

    // Each set is replaced rather than mutated, since interfaceEvents + event builds a new set; an
    // event equal to one already stored leaves the size unchanged but still triggers an emit.
    collect { event ->
        events[event.interfaceScanner.type]?.let { interfaceEvents ->
            events[event.interfaceScanner.type] = interfaceEvents + event

            logger.d { "size ${events[event.interfaceScanner.type]?.size}" }
            emit(events)
        }
    }
}

/**
 * Relies on the not operator of InterfaceScannerEvent; the predicate is evaluated exactly once.
 */
inline fun InterfaceScannerEvent.negateIf(predicate: () -> Boolean): InterfaceScannerEvent = if (predicate()) !this else this

fun Flow<Device>.validDevices(period: Duration, expirationTime: Duration): Flow<Set<Device>> {
    // Declared outside channelFlow, so this map is shared by every collection of the returned
    // flow.
    val devices = mutableMapOf<Device, Instant>()

    return channelFlow {
        coroutineScope {
            fun validDevicesString(device: Device) = "<${device.deviceInfo.deviceType}:${device.`interface`}>"
            fun validDevicesAlreadyFound(devices: Map<Device, Instant>, device: Device) = devices.keys.any { it.deviceInfo.macAddress == device.deviceInfo.macAddress && it.`interface` == device.`interface` }

            // Ticker that publishes the keys, waits one period, then removes devices whose last
            // sighting is older than expirationTime. Example: with period 1s and expirationTime
            // 5s, a device last seen at the start is first found expired at about 6s and is gone
            // from the next publication.
            launch {
                while (true) {
                    // Sent from a child coroutine into the same channel that the collect below
                    // also sends to.
                    send(devices.keys)

                    delay(period)

                    devices.filter {
                        Clock.System.now() - it.value > expirationTime
                    }.let { expiredDevices ->
                        if (expiredDevices.isNotEmpty()) {
                            devices.entries.removeAll(expiredDevices.entries)
                        }
                    }
                }
            }

            // Only a new MAC and interface pair is published at once; a repeat sighting does not
            // change membership, so it waits for the ticker.
            collect { foundDevice ->
                val alreadyFound = validDevicesAlreadyFound(devices, foundDevice)

                logger.d { "found device: ${validDevicesString(foundDevice)}. alreadyFound? $alreadyFound" }

                if (!alreadyFound) {
                    devices[foundDevice] = Clock.System.now()

                    send(devices.keys)
                } else {
                    // Each sighting refreshes the timestamp, so a device expires expirationTime
                    // after it was last reported.
                    devices.keys.first { it.macAndInterface() == foundDevice.macAndInterface() }
                        .let { devices[it] = Clock.System.now() }
                }
            }
        }
    }
}

fun Device.macAndInterface() = DeviceMacAndInterface(deviceInfo.macAddress, `interface`)

fun Flow<Device>.aggregate(onFinishedLoop: suspend () -> Unit = {}): Flow<List<DeviceAndTime>> {
    // Like the map in validDevices, this list lives outside the flow builder and is shared across
    // collections.
    val devices = mutableListOf<DeviceAndTime>()

    return flow<List<DeviceAndTime>> {
        fun aggregateString(device: Device) = "<${device.deviceInfo.deviceType}:${device.`interface`}>"

        fun aggregateAlreadyFound(list: MutableList<DeviceAndTime>, macAndInterface: DeviceMacAndInterface) = list.any { it.device.deviceInfo.macAddress == macAndInterface.mac && it.device.`interface` == macAndInterface.iface }

        val foundDevicesOnThisLoop = mutableSetOf<DeviceMacAndInterface>()

        emit(devices)

        // Each iteration collects the whole upstream as one pass, so the loop only moves on when
        // the upstream completes.
        while (currentCoroutineContext().isActive) {
            foundDevicesOnThisLoop.clear()

            collect { foundDevice ->
                val now = Clock.System.now().toEpochMilliseconds()

                val macAndInterface = foundDevice.macAndInterface()

                foundDevicesOnThisLoop.add(macAndInterface)

                val alreadyFound = aggregateAlreadyFound(devices, macAndInterface)

                logger.d { "found device: ${aggregateString(foundDevice)}. alreadyFound? $alreadyFound" }

                // The stored time is the epoch millisecond of the first sighting; later sightings
                // do not update it.
                if (!alreadyFound) {
                    devices.add(DeviceAndTime(foundDevice, now))

                    emit(devices)
                }
            }

            // Drop devices that were not seen during the last pass
            devices.filter { deviceAndTime ->
                foundDevicesOnThisLoop.all { it != deviceAndTime.device.macAndInterface() }
            }.apply {
                // Example: the list holds A and B and the pass reports only A, so B is removed and
                // one extra snapshot is emitted.
                if (isNotEmpty()) {
                    logger.d { "There are some devices to be excluded from list: $this" }

                    devices.removeAll(this)

                    emit(devices)
                }
            }

            // Runs after every pass, whether or not anything changed, before the next pass starts.
            onFinishedLoop()
        }
    }
}
