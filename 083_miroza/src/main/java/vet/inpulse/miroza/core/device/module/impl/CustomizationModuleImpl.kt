/*
 * Maps device customization (friendly name, serial number and a key/value persistence store) onto
 * an Interactor that exchanges protocol messages. Getters send a request, wait for a reply of the
 * expected message type and unwrap its payload into a Result. Setters send a message and return
 * whatever sendAndCheckAckOrNack reports. The three persistence methods first check the
 * supportsCustomKeys flag given at construction and fail without sending anything when it is
 * false. Failures from the interactor are passed on unchanged.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.device.data.PersistenceKey
import vet.inpulse.miroza.core.device.data.PersistenceValue
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.FriendlyName
import vet.inpulse.miroza.core.protocol.message.GetFriendlyName
import vet.inpulse.miroza.core.protocol.message.GetSerialNumber
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PersistenceGetKeys
import vet.inpulse.miroza.core.protocol.message.PersistenceGetValue
import vet.inpulse.miroza.core.protocol.message.PersistenceKeys
import vet.inpulse.miroza.core.protocol.message.PersistenceSetValue
import vet.inpulse.miroza.core.protocol.message.SerialNumber
import vet.inpulse.miroza.core.protocol.message.SetFriendlyName
import vet.inpulse.miroza.core.protocol.message.SetSerialNumber

/**
 * supportsCustomKeys defaults to false, so the persistence calls fail unless the caller turns it
 * on.
 */
class CustomizationModuleImpl(
    private val interactor: Interactor,
    val supportsCustomKeys: Boolean = false,
) : CustomizationModule {

    // Typed requests are sent once and wait up to 1000 ms for the matching reply.
    override suspend fun getFriendlyName(): Result<String> =
        interactor.sendAndWaitForResponse(
            GetFriendlyName,
            { it is FriendlyName },
            1L,
            1000L,
        ).map { epoch -> (epoch.message as FriendlyName).friendlyName }

    /**
     * The Boolean result comes straight from sendAndCheckAckOrNack; this method adds no handling
     * of its own.
     */
    override suspend fun setFriendlyName(friendlyName: String): Result<Boolean> =
        interactor.sendAndCheckAckOrNack(SetFriendlyName(friendlyName))

    override suspend fun getSerialNumber(): Result<String> =
        interactor.sendAndWaitForResponse(
            GetSerialNumber,
            { it is SerialNumber },
            1L,
            1000L,
        ).map { epoch -> (epoch.message as SerialNumber).serialNumber }

    override suspend fun setSerialNumber(serialNumber: String): Result<Boolean> =
        interactor.sendAndCheckAckOrNack(SetSerialNumber(serialNumber))

    override suspend fun getPersistenceKeys(): Result<List<PersistenceKey>> {
        // All three persistence methods share this gate, and it returns the IllegalStateException
        // as a failed Result instead of throwing it.
        if (!supportsCustomKeys) return Result.failure(
            IllegalStateException("Device doesn't support custom keys"),
        )
        // The cast in map cannot fail, because the predicate accepts only PersistenceKeys
        // messages.
        return interactor.sendAndWaitForResponse(
            PersistenceGetKeys,
            { it is PersistenceKeys },
            1L,
            1000L,
        ).map { epoch -> (epoch.message as PersistenceKeys).keys }
    }

    override suspend fun getPersistenceValue(
        key: PersistenceKey,
    ): Result<PersistenceValue> {
        if (!supportsCustomKeys) return Result.failure(
            IllegalStateException("Device doesn't support custom keys"),
        )
        // Unlike the other getters, this call leaves the last two arguments at the interactor's
        // defaults. It also accepts a Nack as a reply, so a rejected key ends the wait.
        return interactor.sendAndWaitForResponse(
            PersistenceGetValue(key),
            {
                // The fully qualified name separates the protocol message from the imported data
                // PersistenceValue that is returned. A Nack reply becomes a failure with
                // IllegalArgumentException("Key not found"), and a value reply yields its value
                // field. The predicate admits only these two types, so the else branch is not
                // reached.
                it is vet.inpulse.miroza.core.protocol.message.PersistenceValue ||
                    it is Nack
            },
        ).fold(onSuccess = { epoch ->
            when (val message = epoch.message) {
                is vet.inpulse.miroza.core.protocol.message.PersistenceValue -> Result.success(message.value)
                is Nack -> Result.failure(IllegalArgumentException("Key not found"))
                else -> throw IllegalStateException("Never")
            }
        }, onFailure = { cause -> Result.failure(cause) })
    }

    override suspend fun setPersistenceValue(
        value: PersistenceValue,
    ): Result<Boolean> {
        if (!supportsCustomKeys) return Result.failure(
            IllegalStateException("Device doesn't support custom keys"),
        )
        // Once the flag check passes, the ack or nack outcome is returned as it is.
        return interactor.sendAndCheckAckOrNack(
            PersistenceSetValue(value),
        )
    }
}
