package config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigHolderTest {
    @Test
    fun startsWithoutConfigAndHasADefault() {
        assertNull(ConfigHolder.config)
        assertEquals(16, ConfigHolder.DEFAULT_CONFIG.flags)
    }
}
