// Stand-in for ResultReceiver's MyResultReceiver: androidx.core's IResultReceiver.Stub hands send() to handleEvent.
package parcel;

import android.os.Bundle;
import android.support.v4.os.IResultReceiver;

public final class BinderStub extends IResultReceiver.Stub implements BinderInterface {
    private final BinderParcelable owner;

    public BinderStub(BinderParcelable owner) {
        this.owner = owner;
    }

    @Override
    public void send(int resultCode, Bundle resultData) {
        owner.handleEvent(resultCode, resultData);
    }
}
