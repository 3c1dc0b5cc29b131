/*
 * Declares a Koin module with one shared AcquisitionStarter and registers "acquisition" with
 * InpulseLogger.
 */
package vet.inpulse.core.acquisition

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

import vet.inpulse.shared.log.InpulseLogger

val acquisitionKoinModule = module {
    singleOf(::AcquisitionStarter)
}

val acquisitionLogModule = InpulseLogger.register("acquisition")
