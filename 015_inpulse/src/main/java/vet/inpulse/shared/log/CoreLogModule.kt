package vet.inpulse.shared.log

/**
 * Registered once, under the name "core", when this top-level value first initializes.
 */
val coreLogModule = InpulseLogger.register("core")

/**
 * The shared "core" module, for callers that take it through a function. Its JVM name differs
 * from the property's getter, which is also getCoreLogModule.
 */
@JvmName("coreLogModule")
fun getCoreLogModule(): LoggerModule = coreLogModule
