// Stand-in for androidx.core's IResultReceiver as BinderParcelable names it: the receiver's binder interface.
package parcel;

import android.os.IBinder;

public interface BinderInterface {
    IBinder asBinder();
}
