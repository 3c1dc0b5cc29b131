/*
 * Defines how to ask the analysis screen to switch modules: changeToModule feeds the exposed flow.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.Flow
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules

interface EcgAnalysisChangeModuleRequester {

    val onChangeToModuleRequest : Flow<EcgAnalysisModules>

    fun changeToModule(module: EcgAnalysisModules)

}
