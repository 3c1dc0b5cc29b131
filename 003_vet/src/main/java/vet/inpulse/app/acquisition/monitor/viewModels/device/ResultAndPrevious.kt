/*
 * Holds two NIBP view results, which updateNibpBox copies into lastResult and previousResult.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.acquisition.monitor.data.NibpResultForView

data class ResultAndPrevious(val last: NibpResultForView, val previous: NibpResultForView)
