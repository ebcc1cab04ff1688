/*
 * Client-side base for calling a Binder interface: a subclass takes a parcel from obtainParcel,
 * which already carries the interface descriptor token, writes its arguments, then passes it to
 * transact or transactOneway, which both recycle it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

	private final IBinder remote;
	/**
	 * Written as the interface token, which BinderStub checks with enforceInterface.
	 */
	private final String descriptor;

	protected BinderProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	protected final Parcel obtainParcel() {
		final Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(this.descriptor);
		return parcel;
	}

	protected final void transact(int actionKey, Parcel in) throws RemoteException {
		final Parcel out = Parcel.obtain();
		try {
			// Flag 0 waits for the reply, and readException rethrows any exception the remote side
			// wrote.
			this.remote.transact(actionKey, in, out, 0);
			out.readException();
		}
		finally {
			in.recycle();
			out.recycle();
		}
	}

	@SuppressWarnings("unused")
	protected final void transactOneway(int actionKey, Parcel in) {
		try {
			try {
				//noinspection ConstantConditions
				this.remote.transact(actionKey, in, null, 1);
			}
			finally {
				in.recycle();
			}
		}
		catch (RemoteException e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
