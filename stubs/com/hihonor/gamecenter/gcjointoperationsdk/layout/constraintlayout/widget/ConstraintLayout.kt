// Stand-in for the ConstraintLayout widget under the name the project gives it (the library is not
// served here): a plain working ViewGroup that stacks its children as a FrameLayout does, with
// margin layout params. The project calls only View's own members on it.
package com.hihonor.gamecenter.gcjointoperationsdk.layout.constraintlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class ConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr)
