/*
 * A Parcelable that writes itself into a parcel as a strong binder. The binder is built once, on
 * the first write, and reused after that. Its Creator comes from an indexed creator, and
 * handleEvent is an empty hook.
 */
package parcel;

import creators.IndexedCreator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderParcelable implements Parcelable {
  public static final Parcelable.Creator<BinderParcelable> CREATOR =
      new IndexedCreator(19);

  public BinderInterface binder;

  @Override
  public final void writeToParcel(Parcel parcel, int i) {
    // Locking on this stops two writes that run at the same time from each creating a separate
    // stub.
    synchronized (this) {
      // The binder is created lazily on first serialization.
      if (this.binder == null) {
        this.binder = new BinderStub(this);
      }
      parcel.writeStrongBinder(this.binder.asBinder());
    }
  }

  public void handleEvent(int i, Bundle bundle) {
  }

  @Override
  public final int describeContents() {
    return 0;
  }
}
