/*
 * Keeps one view's detach listeners in registration order. Duplicates are kept, and removal drops
 * only the first equal entry.
 */
package app.view

internal class DetachListenerHolder {

    private val listeners = ArrayList<DetachListener>()

    internal fun addListener(listener: DetachListener) {
        listeners.add(listener)
    }

    // Notifies in reverse order of registration.
    internal fun notifyListeners() {
        for (index in listeners.lastIndex downTo 0) {
            listeners[index].onDetach()
        }
    }

    internal fun removeListener(listener: DetachListener) {
        listeners.remove(listener)
    }
}
