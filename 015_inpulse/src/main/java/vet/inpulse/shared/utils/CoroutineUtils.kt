/*
 * Builds scopes whose job is a child of the receiver's job, so cancelling the parent cancels them.
 * configure's context is added last and overrides inherited elements.
 */
package vet.inpulse.shared.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Inside this scope, a failing coroutine does not cancel its siblings or the parent.
 */
fun CoroutineScope.childSupervisorScope(
    configure: () -> CoroutineContext = { EmptyCoroutineContext }
) =
    CoroutineScope(
        coroutineContext + SupervisorJob(job) + configure()
    )


/**
 * Here a failing coroutine cancels this scope and its parent job.
 */
fun CoroutineScope.childScope(
    configure: () -> CoroutineContext = { EmptyCoroutineContext }
) =
    CoroutineScope(
        coroutineContext + Job(job) + configure()
    )

/**
 * Throws if the scope's context holds no Job.
 */
val CoroutineScope.job: Job
    get() =
        coroutineContext.job
