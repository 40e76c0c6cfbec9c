/*
 * Checks four rules of the library's signal, task and graph code: removing a listener by a fresh
 * bound reference and one-shot listeners, a consumed task error holding the task open until its
 * handler resolves, a composite task awaiting a child added mid-run, and refusal of edges to
 * unknown nodes.
 */
package rs.lib.mp

import geom.Point
import graph.NavGraph
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskWatcher
import java.io.IOException

class RulesTest {
    /**
     * Does nothing on start and ends only when the test calls complete or error, so each test
     * controls when and how the task ends.
     */
    private class Manual : Task() {
        override fun doStart() {}
        fun complete() = finish()
        fun error() = fail(IOException("broken"))
    }

    /**
     * Records listener calls in order. JUnit 5 makes a new instance for each test by default, so
     * the list starts empty every time.
     */
    private val calls = mutableListOf<Any?>()

    private fun onSignal(e: Any?) {
        calls.add(e)
    }

    @Test
    fun signalRemovesBoundReferencesAndCallsAddOnceOnce() {
        val signal = Signal()
        // Each this::onSignal expression builds a separate object, but the two compare equal. So
        // the remove works only if the signal matches listeners by equality, and the expected list
        // then holds neither 1 nor 2.
        signal.add(this::onSignal)
        signal.remove(this::onSignal)
        signal.addOnce { calls.add("once") }
        signal.dispatch(1)
        // The second dispatch checks that addOnce drops its listener after the first call: the
        // expected list has one "once", not two.
        signal.dispatch(2)
        assertEquals(listOf("once"), calls)
    }

    @Test
    fun consumedErrorWaitsUntilResolved() {
        val task = Manual()
        // Consuming the event leaves it to the stored error handler to settle the task, so the
        // error alone must not finish it.
        task.onErrorSignal.add { calls.add((it as TaskEvent).also(TaskEvent::consume).getErrorHandler()) }
        task.start()
        task.error()
        assertFalse(task.isFinished)
        (calls.single() as Task.ErrorHandler).resolve(true, true)
        assertTrue(task.isFinished && !task.isSuccess())
        // With no listener consuming the event, the same error finishes the task at once.
        assertTrue(Manual().apply { start(); error() }.isFinished)
    }

    @Test
    fun compositeWaitsForChildAddedWhileRunning() {
        val composite = CompositeTask()
        val canvas = Manual()
        val atlas = Manual()
        // Atlas is added only when canvas finishes, after the composite has started, so the
        // composite must pick up a child that arrives while it runs.
        composite.add(TaskWatcher(canvas).apply { setOnFinishCallbackFun { composite.add(atlas) } })
        composite.start()
        canvas.start()
        canvas.complete()
        // The test never starts atlas, so isRunning shows the composite started it on add.
        assertTrue(atlas.isRunning && !composite.isFinished)
        atlas.complete()
        assertTrue(composite.isSuccess)
    }

    @Test
    fun navGraphRejectsUnknownIds() {
        val graph = NavGraph()
        graph.addNode(1, Point(0f, 0f))
        // Node 2 was never added, so the edge from node 1 to node 2 must be refused.
        assertThrows(IllegalArgumentException::class.java) { graph.addEdge(1, 2) }
    }
}
