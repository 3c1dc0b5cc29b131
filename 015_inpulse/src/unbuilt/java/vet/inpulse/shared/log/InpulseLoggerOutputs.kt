package vet.inpulse.shared.log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Keeps one running job per registered output, following the changes of the outputs
internal suspend fun CoroutineScope.collectOutputs(): Nothing {
    // Never emits normally; it only returns by cancellation of the collecting scope or an
    // exception from the flow.
    val jobs = mutableMapOf<String, Job>()
    InpulseLogger.outputs.collect { outputs ->
        (jobs.keys - outputs.keys).forEach { name -> jobs.remove(name)?.cancel() }
        outputs.forEach { (name, output) ->
            jobs.getOrPut(name) { launch { output.run() } }
        }
    }
}
