@file:Suppress("DEPRECATION_ERROR")

package coroutines

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.JobSupport
import kotlinx.coroutines.NodeList
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress

/**
 * Completion node that always reports itself active and has no node list of its own. Disposing it
 * detaches it from parentJob.
 */
internal abstract class JobBase : JobNode(), DisposableHandle, Incomplete {

    /**
     * This class's name for JobNode.job, which JobSupport assigns when it installs the node. Read
     * before that, it throws UninitializedPropertyAccessException.
     */
    var parentJob: JobSupport
        get() = job
        set(value) { job = value }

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
