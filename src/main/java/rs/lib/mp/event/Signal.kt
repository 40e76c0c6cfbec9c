/*
 * Provides simple event dispatch. A signal calls its listeners in order and drops a once-only
 * listener on its first call. An Event can be marked consumed, and ObservableValue only stores its
 * value.
 */
package rs.lib.mp.event

class EventSignal<T> {
    private val listeners = mutableListOf<Pair<(T) -> Unit, Boolean>>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener to false)
    }

    fun addOnce(listener: (T) -> Unit) {
        listeners.add(listener to true)
    }

    fun remove(listener: (T) -> Unit) {
        // Lambdas are compared by equality, so the same instance that was added must be passed
        // here.
        listeners.removeAll { it.first == listener }
    }

    // A listener may remove itself while the dispatch runs.
    fun dispatch(value: T) {
        // Iterates over a copy, so adding or removing listeners during a dispatch is allowed. A
        // listener added during a dispatch is first called on the next one.
        for (entry in listeners.toList()) {
            // A once-only listener is removed before it is called, so a dispatch it triggers
            // itself does not call it again.
            if (entry.second) listeners.remove(entry)
            entry.first(value)
        }
    }
}

typealias Signal = EventSignal<Any?>

open class Event {
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }
}

class ObservableValue<T>(private var value: T) {
    fun setValue(value: T) {
        this.value = value
    }
}
