/*
 * A coroutine dispatcher that runs nothing on its own: dispatch only queues work, and coroutines
 * move forward only when a host calls runLoop with the current time in milliseconds. Each runLoop
 * first resumes the delays that are due, then runs one batch of queued tasks. stop cancels the
 * delays that are still pending and runs whatever is queued one last time.
 */
package vet.inpulse.krafiks

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle

class EventLoopDispatcher : CoroutineDispatcher(), Delay, ContinuationInterceptor {

    private val tasks = mutableListOf<Runnable>()
    private val tasksCopy = mutableListOf<Runnable>()
    private val delayedTasks = mutableListOf<DelayedTask>()

    var now = 0L

    data class DelayedTask(
        val scheduledTimeMs : Long,
        val continuation: CancellableContinuation<Unit>
    )

    fun runLoop(now: Long) {
        this.now = now
        /**
         * Resuming a continuation goes back through dispatch, so coroutines woken here land in
         * tasks and run in this same call's batch below.
         */
        delayedTasks.removeAll { task ->
            val shouldInvoke = now >= task.scheduledTimeMs
            if (shouldInvoke) {
                task.continuation.resume(Unit)
            }
            shouldInvoke
        }

        /**
         * Work queued while this batch runs goes into the emptied tasks list and waits for the
         * next runLoop, so a task that re-dispatches itself cannot keep one call running forever.
         */
        tasksCopy.addAll(tasks)
        tasks.clear()
        tasksCopy.forEach { it.run() }
        tasksCopy.clear()
    }

    fun stop() {
        delayedTasks.forEach {
            it.continuation.cancel()
        }
        delayedTasks.clear()

        tasksCopy.addAll(tasks)
        tasks.clear()
        tasksCopy.forEach { it.run() }
        tasksCopy.clear()
        tasks.clear()
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        tasks.add(block)
    }


    override fun scheduleResumeAfterDelay(
        timeMillis: Long,
        continuation: CancellableContinuation<Unit>
    ) {
        // The deadline is measured from the time passed to the last runLoop. With now=1000,
        // delay(16) resumes at the first runLoop whose time is 1016 or later.
        delayedTasks.add(DelayedTask(now + timeMillis, continuation))
    }
}
