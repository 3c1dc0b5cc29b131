package vet.inpulse.shared.log

/**
 * Registered once, under the name "core", when this top-level value first initializes.
 */
val coreLogModule = InpulseLogger.register("core")
