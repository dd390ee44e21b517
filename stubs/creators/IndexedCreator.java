// Stand-in for an R8-merged Parcelable.Creator; the classes it creates have no Parcel constructor in this build.
package creators;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexedCreator implements Parcelable.Creator {
    private final int index;

    public IndexedCreator(int index) {
        this.index = index;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        throw new UnsupportedOperationException("creator " + index + " has no Parcel constructor here");
    }

    @Override
    public Object[] newArray(int size) {
        throw new UnsupportedOperationException("creator " + index + " has no array type here");
    }
}
