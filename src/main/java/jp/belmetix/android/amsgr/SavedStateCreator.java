/*
 * Recreates LockPreference.SavedState objects from a Parcel and allocates arrays of them when
 * Android restores saved state.
 */
package jp.belmetix.android.amsgr;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<Object> {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new LockPreference.SavedState(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LockPreference.SavedState[size];
    }
}
