/*
 * Registers three named logger modules with InpulseLogger: a general analytics module kept
 * internal, plus public SQL and API modules.
 */
package vet.inpulse.analytics

import vet.inpulse.shared.log.InpulseLogger

internal val analyticsLogModule = InpulseLogger.register("Analytics")
val analyticsSqlLogModule = InpulseLogger.register("Analytics-SQL")
val analyticsApiLogModule = InpulseLogger.register("Analytics-API")
