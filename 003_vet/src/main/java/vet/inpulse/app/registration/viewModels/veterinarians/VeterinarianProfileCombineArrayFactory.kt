package vet.inpulse.app.registration.viewModels.veterinarians

import kotlinx.coroutines.flow.Flow

/**
 * Creates the array that holds the latest value of each combined flow.
 */
class VeterinarianProfileCombineArrayFactory(val flows: Array<Flow<*>>) : () -> Array<out Any?> {
    /**
     * Every slot starts null until its flow emits, so readers must allow null values.
     */
    override fun invoke(): Array<Any?> = arrayOfNulls<Any>(flows.size)
}
