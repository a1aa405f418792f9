/*
 * Asserts that calling NullSetProvider() returns null.
 */
package app.util

import org.junit.Assert.assertNull
import org.junit.Test

class NullSetProviderTest {
    @Test
    fun yieldsNoSet() {
        assertNull(NullSetProvider())
    }
}
