package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of a Binder interface; attaching itself under the descriptor lets local callers get
 * this object directly.
 */
public class BinderStub extends Binder implements IInterface {

	protected BinderStub(String interfaceName) {
		this.attachInterface(this, interfaceName);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int actionKey, Parcel in, Parcel out, int flags) throws RemoteException {
		boolean stopTransact;

		// action keys above 0xFFFFFF are reserved for Binder internals, like INTERFACE_TRANSACTION, etc.
		if (actionKey > 0xFFFFFF) {
			// delegate to super
			stopTransact = super.onTransact(actionKey, in, out, flags);
		}
		else {
			// ensure correct interface
			in.enforceInterface(this.getInterfaceDescriptor());
			// False sends the call on to dispatch once the descriptor check has passed.
			stopTransact = false;
		}
		// A reserved code that super does not handle also reaches dispatch.
		if (!stopTransact) {
			return dispatch(actionKey, in, out, flags);
		}
		return true;
	}

	// handles the interface's own calls; subclasses override it
	@SuppressWarnings("unused")
	protected boolean dispatch(int actionKey, Parcel in, Parcel out, int flags) {
		// Without an override every call throws.
		throw new NullPointerException();
	}
}
