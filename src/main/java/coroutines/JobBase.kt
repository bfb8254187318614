@file:Suppress("DEPRECATION_ERROR")

package coroutines

import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Incomplete
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.NodeList
import kotlinx.coroutines.classSimpleName
import kotlinx.coroutines.hexAddress

/**
 * Completion node that always reports itself active and has no node list of its own. Disposing it
 * detaches it from the job it was installed on.
 */
internal abstract class JobBase : JobNode(), DisposableHandle, Incomplete {

    override fun dispose() {
        job.removeNode(this)
    }

    override val isActive: Boolean
        get() = true

    override val list: NodeList?
        get() = null

    override fun toString(): String {
        return "$classSimpleName@$hexAddress[job@${job.hexAddress}]"
    }
}
