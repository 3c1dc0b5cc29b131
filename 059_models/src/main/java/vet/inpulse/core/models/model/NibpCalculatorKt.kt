/*
 * Declares a logger named "NibpCalculator" that only this file's code can use, compiled into the
 * JVM class NibpCalculatorKt.
 */
@file:JvmName("NibpCalculatorKt")

package vet.inpulse.core.models.model

import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.coreLogModule

private val logger: LoggerInterface = coreLogModule.getLogger("NibpCalculator")
