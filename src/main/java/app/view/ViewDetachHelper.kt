/*
 * Stores detach listeners and a Boolean flag on views as tags, creating a listener holder on first
 * access. It fires the holders of either a view's whole subtree or only its direct children.
 */
package app.view

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.ancestors
import androidx.core.view.children

private val listenerKey = DetachTagIds.listenerHolderTag

@SuppressLint("ExecutorRegistration")
internal fun View.addOnDetachListener(listener: DetachListener) {
    getOrCreateListenerHolder().addListener(listener)
}

@SuppressLint("ExecutorRegistration")
internal fun View.removeOnDetachListener(listener: DetachListener) {
    getOrCreateListenerHolder().removeListener(listener)
}

internal fun View.notifyDescendantsDetached() {
    // allViews includes this view itself, and any view without a holder gets an empty one attached
    // as a side effect of the lookup.
    allViews.forEach {
        it.getOrCreateListenerHolder().notifyListeners()
    }
}

internal fun ViewGroup.notifyChildrenDetached() {
    children.forEach {
        it.getOrCreateListenerHolder().notifyListeners()
    }
}

private fun View.getOrCreateListenerHolder(): DetachListenerHolder {
    return getTag(listenerKey) as DetachListenerHolder? ?: DetachListenerHolder().also {
        setTag(listenerKey, it)
    }
}

private val flagKey = DetachTagIds.flagTag

internal fun View.isFlagSet(): Boolean {
    // A missing tag or a non-Boolean value reads as false.
    return getTag(flagKey) as? Boolean ?: false
}

internal fun View.hasFlaggedAncestor(): Boolean {
    return ancestors.any { (it as? View)?.isFlagSet() == true }
}

internal fun View.setFlag(flag: Boolean) {
    setTag(flagKey, flag)
}
