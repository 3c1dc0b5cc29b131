/*
 * Lets a module accept a new UtilityFrequency setting through one method.
 */
package vet.inpulse.core.acquisition.modules

import vet.inpulse.core.models.utils.UtilityFrequency

interface UtilityFrequencyChangeable {
    fun changeUtilityFrequency(newFrequency: UtilityFrequency)
}
