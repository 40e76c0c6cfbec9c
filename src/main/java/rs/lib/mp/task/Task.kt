/*
 * Defines a task lifecycle. start runs doStart once, and the task ends through finish, cancel or
 * fail. Listeners hear start, error and finish through signals, each receiving a TaskEvent. A
 * consumed error event hands the ending of the task to its ErrorHandler. CompositeTask waits for
 * all its children, and TaskWatcher follows another task.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

abstract class Task {
    val onStartSignal = EventSignal<Event?>()
    val onErrorSignal = EventSignal<Event?>()
    val onFinishSignal = EventSignal<Event?>()
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    var isErrorHandled = false
        private set
    private var error: Exception? = null

    /**
     * The property getter is renamed on the JVM because it would otherwise clash with the
     * isSuccess() function. Success needs the task finished, not cancelled and with no error, so a
     * handled error still counts as a failure.
     */
    @get:JvmName("successValue")
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun isSuccess(): Boolean = isSuccess

    fun getError(): Exception? = error

    fun start() {
        // A task starts only once, and a later start does nothing.
        if (isRunning || isFinished) return
        // isRunning is set before doStart, so a doStart that finishes synchronously is not ignored
        // by finish's guard.
        isRunning = true
        onStartSignal.dispatch(TaskEvent(this))
        doStart()
    }

    protected abstract fun doStart()

    fun cancel() {
        // Does nothing on a task that has not started or has already finished. A cancel still
        // dispatches the finish signal.
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    // A consumed error event keeps the task running until its error handler is resolved.
    protected fun fail(e: Exception) {
        error = e
        // The event carries an ErrorHandler, so a listener that consumes the event takes over
        // finishing the task.
        val event = TaskEvent(this, ErrorHandler())
        onErrorSignal.dispatch(event)
        // When no listener consumes the error, the task finishes at once with its error set, and
        // isSuccess is false.
        if (!event.isConsumed) finish()
    }

    protected fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        onFinishSignal.dispatch(TaskEvent(this))
    }

    inner class ErrorHandler {
        /**
         * handled only records the outcome, and finish decides whether the task ends now.
         */
        fun resolve(handled: Boolean, finish: Boolean) {
            isErrorHandled = handled
            if (finish) finish()
        }
    }
}

class TaskEvent(private val task: Task, private val errorHandler: Task.ErrorHandler? = null) : Event() {
    fun getTask(): Task = task

    fun getErrorHandler(): Task.ErrorHandler? = errorHandler
}

// Finishes when all its children have, including children added while it runs.
open class CompositeTask : Task() {
    private val children = mutableListOf<Task>()

    fun add(task: Task) {
        children.add(task)
        // Every child's finish checks all the children again.
        task.onFinishSignal.add { finishWhenChildrenDone() }
        // A child added while the composite runs starts now. One added before the start is started
        // by doStart.
        if (isRunning) task.start()
    }

    override fun doStart() {
        // Iterates over a copy because starting a child may add more children. A composite with no
        // children finishes at once.
        children.toList().forEach { it.start() }
        finishWhenChildrenDone()
    }

    private fun finishWhenChildrenDone() {
        // finish does nothing until the composite is running, so children that finish before it
        // starts do not end it.
        if (children.all { it.isFinished }) finish()
    }
}

// Finishes when the watched task does, after running the callback.
class TaskWatcher(private val task: Task) : Task() {
    private var callback: (() -> Unit)? = null

    fun setOnFinishCallbackFun(callback: () -> Unit) {
        this.callback = callback
    }

    override fun doStart() {
        // If the watched task has already finished, the callback runs right away; otherwise it
        // runs once, on the finish signal.
        if (task.isFinished) onWatchedFinish() else task.onFinishSignal.addOnce { onWatchedFinish() }
    }

    private fun onWatchedFinish() {
        callback?.invoke()
        finish()
    }
}
