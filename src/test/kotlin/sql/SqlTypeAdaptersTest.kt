/*
 * Checks the Gson adapters for java.sql Date, Time and Timestamp: their text form, round trips
 * back to equal values, JSON null in both directions, and the JsonSyntaxException raised for
 * unparseable text.
 */
package sql

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.sql.Date
import java.sql.Time
import java.sql.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlTypeAdaptersTest {
    /**
     * A type is handled only if its factory is registered here.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(SqlDateTypeAdapter.FACTORY)
        .registerTypeAdapterFactory(SqlTimeTypeAdapter.FACTORY)
        .registerTypeAdapterFactory(SqlTimestampTypeAdapter.FACTORY)
        .create()

    @Test
    fun sqlValuesRoundTripThroughGson() {
        val date = Date.valueOf("2024-03-05")
        val time = Time.valueOf("14:05:09")
        val stamp = Timestamp.valueOf("2024-03-05 14:05:09")
        // Date is written as month name, day and year, and Time in 12-hour form with AM/PM.
        assertEquals("\"Mar 5, 2024\"", gson.toJson(date))
        assertEquals("\"02:05:09 PM\"", gson.toJson(time))
        assertEquals(date, gson.fromJson(gson.toJson(date), Date::class.java))
        assertEquals(time, gson.fromJson(gson.toJson(time), Time::class.java))
        assertEquals(stamp, gson.fromJson(gson.toJson(stamp), Timestamp::class.java))
        // JSON null reads back as a null Date, and a null Time writes as null.
        assertNull(gson.fromJson("null", Date::class.java))
        assertEquals("null", gson.toJson(null, Time::class.java))
    }

    @Test
    fun badTextIsASyntaxErrorWithItsPath() {
        // The bad text sits inside an array, so the failure message reports the path $[0].
        val e = assertThrows(JsonSyntaxException::class.java) {
            gson.fromJson("[\"5 March\"]", Array<Date>::class.java)
        }
        assertEquals("Failed parsing '5 March' as SQL Date; at path \$[0]", e.message)
    }
}
