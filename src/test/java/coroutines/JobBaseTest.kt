/*
 * Checks that a JobBase subclass handed to Job.invokeOnCompletion is invoked exactly once when the
 * job completes, and never when its registration is disposed before completion.
 */
package coroutines

import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Test

class JobBaseTest {
    private class CountingNode : JobBase() {
        var calls = 0
        override fun invoke(cause: Throwable?) {
            calls++
        }
    }

    @Test
    fun invokedOnCompletionUnlessDisposed() {
        val job = Job()
        val kept = CountingNode()
        val disposed = CountingNode()
        job.invokeOnCompletion(kept)
        job.invokeOnCompletion(disposed).dispose()
        job.complete()
        assertEquals(1, kept.calls)
        assertEquals(0, disposed.calls)
    }
}
