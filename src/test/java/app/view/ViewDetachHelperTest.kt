/*
 * Tests view helpers: detach listeners kept per view and told newest first, where a descendants
 * notification reaches the group's own listeners before its children's, and a flag that is looked
 * for on ancestors only.
 */
package app.view

import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewDetachHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val told = mutableListOf<String>()

    private fun View.listen(name: String) = DetachListener { told += name }.also { addOnDetachListener(it) }

    @Test
    fun listenersAreToldNewestFirst() {
        val group = FrameLayout(context)
        val child = View(context)
        group.addView(child)
        group.listen("group 1")
        group.listen("group 2")
        child.listen("child")
        // listen returns the listener it registers, so it can be removed at once; "removed" never
        // shows up in the output.
        child.removeOnDetachListener(child.listen("removed"))

        group.notifyDescendantsDetached()
        assertEquals(listOf("group 2", "group 1", "child"), told)
        told.clear()
        // notifyChildrenDetached skips the group's own listeners and reaches only the child's.
        group.notifyChildrenDetached()
        assertEquals(listOf("child"), told)
    }

    @Test
    fun flaggedAncestorIsFoundAboveTheView() {
        val root = FrameLayout(context)
        val middle = FrameLayout(context)
        val leaf = View(context)
        root.addView(middle)
        middle.addView(leaf)
        assertFalse(leaf.hasFlaggedAncestor())
        root.setFlag(true)
        assertTrue(root.isFlagSet())
        // The search starts above the view, so a flagged root does not count for itself.
        assertFalse(root.hasFlaggedAncestor())
        assertTrue(leaf.hasFlaggedAncestor())
        root.setFlag(false)
        assertFalse(leaf.hasFlaggedAncestor())
    }
}
