/*
 * Checks how ContinuationTask.run resumes a continuation with what takeState returns: a plain
 * value resumes as a success, and a CompletedExceptionally resumes as its exception. StateTask
 * fixes that state and writes each resume into the shared resumed field. The assertions read that
 * field right after run(), so the resume must happen within run(). Other tests cover
 * MODE_CANCELLABLE with a cancelled Job, and a failure inside run that must reach the context's
 * CoroutineExceptionHandler.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MODE_ATOMIC
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.scheduling.TaskContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ContinuationTaskTest {
    private var resumed: Result<Int>? = null

    private inner class StateTask(val state: Any?, context: CoroutineContext, mode: Int = MODE_ATOMIC, dispatched: Boolean = true) :
        ContinuationTask<Int>(mode) {
        var cancelledWith: Throwable? = null
        private val plain = Continuation<Int>(context) { resumed = it }
        /**
         * Dispatchers.Unconfined moves no work to another thread; dispatched = false leaves the
         * plain continuation unwrapped.
         */
        override val continuation = if (dispatched) DispatchedContinuation(Dispatchers.Unconfined, plain) else plain
        override fun takeState() = state
        override fun onCancelled(state: Any?, cause: Throwable) {
            cancelledWith = cause
        }
    }

    @Test
    fun resumesWithTheTakenValueOrException() {
        StateTask(7, EmptyCoroutineContext).run()
        assertEquals(7, resumed!!.getOrThrow())
        val failure = IllegalStateException("taken")
        StateTask(CompletedExceptionally(failure), EmptyCoroutineContext).run()
        assertSame(failure, resumed!!.exceptionOrNull())
    }

    @Test
    fun cancelledJobInCancellableModeResumesWithItsCancellation() {
        // A Job is itself a CoroutineContext element, so the cancelled job is the task's whole
        // context.
        val job = Job().apply { cancel() }
        val task = StateTask(7, job, MODE_CANCELLABLE)
        task.run()
        // assertSame requires the job's own cancellation exception to be passed on, not an equal
        // copy.
        assertSame(job.getCancellationException(), task.cancelledWith)
        assertSame(task.cancelledWith, resumed!!.exceptionOrNull())
        // In the default MODE_ATOMIC the same kind of cancelled job is ignored and the value
        // arrives.
        StateTask(7, Job().apply { cancel() }).run()
        assertEquals(7, resumed!!.getOrThrow())
    }

    @Test
    fun failureInRunReachesTheHandlerWithAfterTasksFailureSuppressed() {
        var handled: Throwable? = null
        val task = StateTask(7, CoroutineExceptionHandler { _, e -> handled = e }, dispatched = false)
        val afterTaskFailure = IllegalStateException("afterTask")
        task.taskContext = object : TaskContext {
            override val taskMode = 0
            override fun afterTask() = throw afterTaskFailure
        }
        task.run()
        assertTrue(handled is CoroutinesInternalError)
        // With dispatched = false the continuation is not a DispatchedContinuation, and run is
        // expected to fail with ClassCastException; afterTask still runs, and its failure is
        // attached as suppressed instead of being thrown.
        assertTrue(handled!!.cause is ClassCastException)
        assertSame(afterTaskFailure, handled!!.cause!!.suppressed.single())
    }
}
