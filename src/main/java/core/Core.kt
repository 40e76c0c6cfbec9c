/*
 * Holds a main-thread queue for deferred blocks, a console logger, and a task monitor that keeps
 * at most one error shown at a time.
 */
package core

object Threads {
    fun getMain(): MainThread = MainThread
}

// Posted blocks run when the main loop next calls runPending, after the code that posted them returned.
object MainThread {
    private val queue = ArrayDeque<() -> Unit>()

    fun post(block: () -> Unit) { queue.addLast(block) }

    fun runPending() {
        // Blocks posted while the queue runs are appended and run in the same call, so this
        // returns only once the queue is empty.
        while (queue.isNotEmpty()) queue.removeFirst()()
    }
}

object Logger {
    fun info(tag: String, message: String) = println("[$tag] $message")
}

// Shows a task's progress. An error stays shown until the user closes it, which runs the action.
class TaskMonitor(private val action: () -> Unit) {
    fun onError() { shownError = this }
    fun onFinish() = hide()
    fun dispose() = hide()

    fun close() {
        hide()
        action()
    }

    private fun hide() {
        // Only the monitor that is currently shown clears the slot, so hiding an older monitor
        // leaves a newer error on screen.
        if (shownError === this) shownError = null
    }

    companion object {
        var shownError: TaskMonitor? = null
            private set
    }
}
