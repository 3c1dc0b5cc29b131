/*
 * Coroutine dispatcher that only queues work; nothing runs until the owner calls runLoop with the
 * current time in milliseconds. Delays get a due time computed from the last time passed in, and
 * they resume on the first runLoop whose time reaches it.
 */
package vet.inpulse.krafiks

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

@OptIn(InternalCoroutinesApi::class)
class EventLoopDispatcher: CoroutineDispatcher(), Delay {

    data class DelayedTask(
        val scheduledTimeMs: Long,
        val continuation: CancellableContinuation<Unit>
    )

    private val tasks = mutableListOf<Runnable>()
    private val tasksCopy = mutableListOf<Runnable>()
    private val delayedTasks = mutableListOf<DelayedTask>()

    var now = 0L


    fun runLoop(now: Long) {
        this.now = now
        delayedTasks.removeAll {
            (now >= it.scheduledTimeMs).also { shouldRemove ->
                if (shouldRemove) it.continuation.resume(Unit)
            }
        }
        // Running a snapshot means blocks dispatched during the loop land in tasks and wait for
        // the next runLoop, instead of altering the list being iterated.
        tasksCopy.addAll(tasks)
        tasks.clear()
        for (task in tasksCopy) {
            task.run()
        }
        tasksCopy.clear()
    }

    /**
     * Pending delays are cancelled before the queue is drained once. Work dispatched while
     * draining is discarded by the final clear.
     */
    fun stop() {
        delayedTasks.forEach { it.continuation.cancel() }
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

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        delayedTasks.add(DelayedTask(now + timeMillis, continuation))
    }


}
