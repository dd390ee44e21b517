/*
 * Exercises several IoUtils helpers in one test: reading a whole stream, converting durations,
 * mapping a Kotlin class to its boxed Java class, building a request for a manifest segment, and
 * handling failures on close.
 */
package closeable

import java.io.ByteArrayInputStream
import java.io.IOException
import kotlin.time.DurationUnit
import manifest.Builder
import manifest.Entry
import manifest.Spec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IoUtilsTest {
    @Test
    fun ioHelpersAndQuietClose() {
        // The 20,000 bytes hold values that wrap every 256, so a read that drops, repeats or
        // reorders any chunk fails the array comparison.
        val bytes = ByteArray(20_000) { it.toByte() }
        assertArrayEquals(bytes, IoUtils.readBytes(ByteArrayInputStream(bytes)))
        // 1500 ms converts to 1 s, so the conversion truncates instead of rounding 1.5 up to 2.
        assertEquals(1L, IoUtils.convertDuration(1500, DurationUnit.MILLISECONDS, DurationUnit.SECONDS))
        assertEquals(Integer::class.java, IoUtils.toBoxedJavaClass(Int::class))

        // Without a cache key the request id is resolved against the first base URL.
        val request = IoUtils.buildRequest(
            Builder(listOf(Entry("https://cdn.test/v/")), null), "https://host.test/a/", Spec("seg1.m4s", 100, 50), 2)
        // The URI is built on the host.test base and the key on the Entry's cdn.test base. The
        // position is the Spec's first number, 100, while the 50 and the 2 are not checked here.
        assertEquals("https://host.test/a/seg1.m4s", request.uri.toString())
        assertEquals("https://cdn.test/v/seg1.m4s", request.key)
        assertEquals(100L, request.position)

        // A failure while closing for a cause is kept on that cause.
        val cause = IOException("read")
        IoUtils.closeResource(AutoCloseable { throw IllegalStateException("close") }, cause)
        assertEquals("close", cause.suppressed.single().message)
        // Without a cause, closeQuietly wraps the close failure in a RuntimeException instead of
        // swallowing it, and the original IOException stays reachable as its cause.
        val e = assertThrows(RuntimeException::class.java) {
            CloseableResources.closeQuietly(AutoCloseable { throw IOException("disk") })
        }
        assertEquals("disk", e.cause?.message)
    }
}
