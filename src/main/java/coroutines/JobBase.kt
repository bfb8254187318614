package coroutines

import kotlinx.coroutines.CompletionHandlerBase
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.NodeList
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress

/**
 * Completion node that always reports itself active and has no node list of its own. Disposing it
 * detaches it from parentJob.
 */
abstract class JobBase : CompletionHandlerBase(), DisposableHandle, Incomplete {

    /**
     * Must be assigned before dispose or toString, or lateinit access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var parentJob: JobSupport

    override fun dispose() {
        parentJob.removeNode(this)
    }

    override val isActive: Boolean
        get() = true

    override val list: NodeList?
        get() = null

    override fun toString(): String {
        return "$classSimpleName@$hexAddress[job@${parentJob.hexAddress}]"
    }
}
