/*
 * Narrows the generic app event bus to EcgAnalysisAppEvent values.
 */
package vet.inpulse.app.shared.analysis

import vet.inpulse.app.shared.utils.DefaultAppEventBus

class EcgAnalysisEventBus : DefaultAppEventBus<EcgAnalysisAppEvent>()
