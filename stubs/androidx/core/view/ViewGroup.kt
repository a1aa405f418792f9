// Stand-in for androidx.core's ViewGroup extensions (androidx.core is not served here): the one
// that the project calls.
package androidx.core.view

import android.view.View
import android.view.ViewGroup

/** The direct children of this group, in order. */
val ViewGroup.children: Sequence<View>
    get() = (0 until childCount).asSequence().map { getChildAt(it) }
