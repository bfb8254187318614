/*
 * Runs one resumption of a dispatched continuation as a scheduler task. Subclasses supply the
 * continuation, the state to deliver and hooks that decode it. run installs the delegate's
 * thread-context elements and turns the state into a Result, where an inactive Job in cancellable
 * mode overrides a normal value. It then resumes the delegate, restores the context and calls
 * afterTask. Any throwable from this path or from afterTask is wrapped in CoroutinesInternalError
 * and reported on the continuation's context.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CoroutinesInternalError
import kotlinx.coroutines.Job
import kotlinx.coroutines.UndispatchedCoroutine
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.isCancellableMode
import kotlinx.coroutines.updateUndispatchedCompletion
import kotlinx.coroutines.scheduling.Task

/**
 * resumeMode is read only through isCancellableMode in run, which decides whether an inactive Job
 * can replace a normal state with a cancellation failure.
 */
internal abstract class ContinuationTask<T>(@JvmField var resumeMode: Int) : Task() {
    /**
     * Called only on that cancellation path, with the taken state and the Job's cancellation
     * exception, before the delegate is resumed; the default ignores both.
     */
    open fun onCancelled(state: Any?, cause: Throwable) {}

    /**
     * run casts this to DispatchedContinuation, so any other implementation throws
     * ClassCastException, which is then reported as a fatal error.
     */
    abstract val continuation: Continuation<T>

    /**
     * A null return marks the state as a normal value, which resultValue then casts.
     */
    open fun exceptionOf(takenState: Any?): Throwable? {
        return (takenState as? CompletedExceptionally)?.cause
    }

    @Suppress("UNCHECKED_CAST")
    open fun <T> resultValue(takenState: Any?): T {
        return takenState as T
    }

    /**
     * Past the first check at least one argument is non-null, so cause!! cannot fail; when both
     * are present the afterTask failure becomes a suppressed exception of the run failure.
     */
    fun handleFatalException(caughtThrowable: Throwable?, finallyException: Throwable?) {
        if (caughtThrowable == null && finallyException == null) {
            return
        }
        if (caughtThrowable != null && finallyException != null) {
            caughtThrowable.addSuppressed(finallyException)
        }
        val cause = caughtThrowable ?: finallyException
        val message = "Fatal exception in coroutines machinery for $this. Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        val error = CoroutinesInternalError(message, cause!!)
        handleCoroutineException(continuation.context, error)
    }

    /**
     * Read once per run, after the thread context is installed.
     */
    abstract fun takeState(): Any?

    // Resumes the wrapped continuation with the taken state under its thread context,
    // then always signals the task context and reports any fatal failure.
    @Suppress("UNCHECKED_CAST")
    final override fun run() {
        val taskContext = this.taskContext
        try {
            val dispatched = continuation as DispatchedContinuation<T>
            val delegate = dispatched.continuation
            val countOrElement = dispatched.countOrElement
            val context = delegate.context
            // NO_THREAD_ELEMENTS means nothing was installed, so no undispatched completion is
            // looked up and restoring is unconditional.
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatched: UndispatchedCoroutine<*>? =
                if (oldValue !== NO_THREAD_ELEMENTS) delegate.updateUndispatchedCompletion(context, oldValue) else null
            try {
                val state = takeState()
                val exception = exceptionOf(state)
                // Exceptional states skip the Job check and resume with their own exception even
                // if the Job is cancelled.
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                val result: Result<T> = if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancelled(state, cause)
                    Result.failure(cause)
                } else if (exception != null) {
                    Result.failure(exception)
                } else {
                    Result.success(resultValue<T>(state))
                }
                delegate.resumeWith(result)
            } finally {
                // Restoring is skipped only when an undispatched coroutine exists and its
                // clearThreadContext returns false.
                if (undispatched == null || undispatched.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            // afterTask runs on both exits; its failure is captured rather than thrown so it can
            // be merged with e.
            val afterTask = runCatching { taskContext.afterTask() }
            handleFatalException(e, afterTask.exceptionOrNull())
            return
        }
        val afterTask = runCatching { taskContext.afterTask() }
        handleFatalException(null, afterTask.exceptionOrNull())
    }
}
