// Stand-in for androidx.core's View extensions (androidx.core is not served here): the two that
// the project calls.
package androidx.core.view

import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

/** This view and all of its descendants, depth first, this view first. */
val View.allViews: Sequence<View>
    get() = sequence {
        yield(this@allViews)
        if (this@allViews is ViewGroup) {
            for (child in children) {
                yieldAll(child.allViews)
            }
        }
    }

/** The parents of this view, nearest first. */
val View.ancestors: Sequence<ViewParent>
    get() = generateSequence(parent) { it.parent }
