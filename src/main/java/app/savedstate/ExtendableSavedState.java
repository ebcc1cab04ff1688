/*
 * Saved view state that carries named Bundles alongside the parent's state, written to a Parcel as
 * a count, a key array and a matching Bundle array. The private constructor, used by CREATOR, must
 * read in exactly the order writeToParcel writes, after the parent state.
 */
package app.savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;
import androidx.collection.SimpleArrayMap;

@SuppressWarnings("unused")
public class ExtendableSavedState extends AbsSavedState {

    /**
     * The class-loader variant passes its loader to the parent so nested state can be restored;
     * the plain variant passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
        new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
            @Override
            public ExtendableSavedState createFromParcel(Parcel in) {
                return new ExtendableSavedState(in, null);
            }

            @Override
            public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new ExtendableSavedState(in, loader);
            }

            @Override
            public ExtendableSavedState[] newArray(int size) {
                return new ExtendableSavedState[size];
            }
        };

    public final SimpleArrayMap<String, Bundle> states;

	private ExtendableSavedState(Parcel in, ClassLoader loader) {
		super(in, loader);

		int size = in.readInt();

		// readStringArray fills a preallocated array, so its length must equal the count just
		// read.
		String[] keys = new String[size];
		in.readStringArray(keys);

		Bundle[] states = new Bundle[size];
		in.readTypedArray(states, Bundle.CREATOR);

		this.states = new SimpleArrayMap<>(size);
		// Keys and bundles pair by index: count 2 with keys a, b and bundles x, y gives a to x and
		// b to y.
		for (int i = 0; i < size; i++) {
			this.states.put(keys[i], states[i]);
		}
	}

	public ExtendableSavedState(Parcelable source) {
		super(source);
		this.states = new SimpleArrayMap<>();
	}

	@Override
	public String toString() {
		return "ExtendableSavedState{" +
				Integer.toHexString(System.identityHashCode(this)) +
				" states=" +
				this.states +
				"}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent state goes first because the reading constructor calls super before reading
		// the count.
		super.writeToParcel(dest, flags);

		final int size = this.states.size();

		dest.writeInt(size);

		String[] keys = new String[size];
		Bundle[] states = new Bundle[size];
		// Copies the map into parallel arrays in index order, so the reader can pair them back by
		// position.
		for (int i = 0; i < size; i++) {
			keys[i] = this.states.keyAt(i);
			states[i] = this.states.valueAt(i);
		}

		dest.writeStringArray(keys);
		dest.writeTypedArray(states, 0);
	}
}
