/*
 * Checks that a BinderParcelable writes the same strong binder each time it is parcelled, and that
 * a result sent through that binder as an IResultReceiver reaches handleEvent with its code and
 * bundle.
 */
package parcel

import android.os.Bundle
import android.os.Parcel
import android.support.v4.os.IResultReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BinderParcelableTest {
    @Test
    fun writtenBinderIsSharedAndDeliversEvents() {
        val events = mutableListOf<String?>()
        val receiver = object : BinderParcelable() {
            override fun handleEvent(i: Int, bundle: Bundle?) {
                events += "$i:${bundle?.getString("text")}"
            }
        }
        val parcel = Parcel.obtain()
        receiver.writeToParcel(parcel, 0)
        receiver.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val binder = parcel.readStrongBinder()
        // Both reads from the parcel give back the identical binder object.
        assertSame(binder, parcel.readStrongBinder())
        // The event is recorded by the time send returns, as the next assertion requires.
        IResultReceiver.Stub.asInterface(binder).send(7, Bundle().apply { putString("text", "done") })
        assertEquals(listOf("7:done"), events)
        parcel.recycle()
    }
}
