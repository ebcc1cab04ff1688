/*
 * Base for binder proxies. It holds the remote binder and its interface descriptor, prepares
 * request parcels that begin with that token, and runs blocking transactions that rethrow any
 * exception the remote side wrote into the reply.
 */
package app.location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ProxyBase implements IInterface {

    protected ProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * data is always recycled. The returned reply belongs to the caller, who must recycle it after
     * reading, except when an exception is thrown here.
     */
    protected final Parcel transactForReply(int transactionId, Parcel data) throws RemoteException {
        Parcel result = Parcel.obtain();
        try
        {
            remote.transact(transactionId, data, result, 0);
            // readException throws if the remote side wrote an exception into the reply, so a
            // returned reply is positioned at the result data.
            result.readException();
        }
        catch (RuntimeException | RemoteException e)
        {
            result.recycle();
            throw e;
        }
        finally
        {
            data.recycle();
        }
        return result;
    }




    protected final void transactNoReply(int transactionId, Parcel data) throws RemoteException
    {
        Parcel parcel = null;
        try
        {
            parcel = Parcel.obtain();
            // Flags 0 make this a blocking call. The reply parcel only picks up a remote exception
            // and is recycled along with the request.
            remote.transact(transactionId, data, parcel, 0);
            parcel.readException();
        }
        finally
        {
            data.recycle();
            parcel.recycle();
        }
    }

    private final String descriptor;
    private final IBinder remote;
}
