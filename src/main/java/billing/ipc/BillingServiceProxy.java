/*
 * Turns each BillingService call into a Binder transaction on the wrapped IBinder. Every method
 * follows one order: take a parcel from obtainParcelWithToken, write the arguments in the sequence
 * the remote side reads them, send it through transactForReply with a numeric transaction code,
 * read an int or a Bundle from the reply, then recycle the reply. The write order and the code
 * together form the wire contract, so changing either breaks decoding on the other side.
 * BillingServiceStub.asInterface builds an instance when the binder is not a local object.
 */
package billing.ipc;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import app.location.ProxyBase;

public final class BillingServiceProxy extends ProxyBase implements BillingService {
	/**
	 * Package-private, so instances are made within billing.ipc; the descriptor string is the same
	 * one BillingServiceStub passes to its superclass and to queryLocalInterface.
	 */
	BillingServiceProxy(IBinder remote) {
		super(remote, "com.android.vending.billing.IInAppBillingService");
	}

	@Override
	public final int queryInt(int apiVersion, String packageName, String sku) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(apiVersion);
		_data.writeString(packageName);
		_data.writeString(sku);
		// Transaction code 1; the int result must be read before the reply is recycled, because a
		// recycled parcel goes back to the pool and its contents are no longer valid to read.
		Parcel _reply = this.transactForReply(1,_data);
		int _result = _reply.readInt();
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestBundleWithParams(int apiVersion, String packageName, String sku, Bundle params) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(3);
		_data.writeString(packageName);
		_data.writeString(sku);
		// The params bundle follows the two strings, so the remote side reads version, package,
		// SKU, then bundle.
		ParcelHelper.writeTypedObject(_data,params);
		Parcel _reply = this.transactForReply(2,_data);
		Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestBundle(int apiVersion, String packageName, String sku, String itemType, String developerPayload) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(3);
		_data.writeString(packageName);
		_data.writeString(sku);
		_data.writeString(itemType);
		_data.writeString(null);
		// Code 3 carries five fields in order: version, package, SKU, item type and a null string.
		Parcel _reply = this.transactForReply(3,_data);
		Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestBundleStrings(int apiVersion, String packageName, String x, String y) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(3);
		_data.writeString(packageName);
		_data.writeString(x);
		_data.writeString(y);
		Parcel _reply = this.transactForReply(4,_data);
		Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
		_reply.recycle();
		return _result;
	}

	@Override
	public final int queryStatus(int apiVersion, String packageName, String type) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(3);
		_data.writeString(packageName);
		_data.writeString(type);
		Parcel _reply = this.transactForReply(5,_data);
		int _result = _reply.readInt();
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestBundleWithList(int apiVersion, String packageName, List<String> skuDetails, String itemType, String itemDetails, String subscriptionDetails) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(5);
		_data.writeString(packageName);
		// The SKUs go out as one string list, which the remote side reads back with the matching
		// list call.
		_data.writeStringList(skuDetails);
		_data.writeString(itemType);
		_data.writeString("subs");
		_data.writeString(null);
		Parcel _reply = this.transactForReply(7,_data);
		Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestBundleWithExtras(int apiVersion, String packageName, String sku, String itemType, String developerPayload, Bundle extras) throws RemoteException {
		Parcel _data = this.obtainParcelWithToken();
		_data.writeInt(apiVersion);
		_data.writeString(packageName);
		_data.writeString(sku);
		_data.writeString(itemType);
		_data.writeString(null);
		// The extras bundle comes last, so code 8 carries six fields: version, package, SKU, item
		// type, null string, extras.
		ParcelHelper.writeTypedObject(_data,extras);
		Parcel _reply = this.transactForReply(8,_data);
		Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
		_reply.recycle();
		return _result;
	}

	@Override
	public final Bundle requestPurchaseBundle(int apiVersion, String packageName, String sku, String type, Bundle extraParams) throws RemoteException {
        Parcel _data = this.obtainParcelWithToken();
        _data.writeInt( 9 );
        _data.writeString(packageName);
        _data.writeString(sku);
		_data.writeString(type);
        ParcelHelper.writeTypedObject(_data,extraParams);
        // Code 11 differs from code 12 below only by the type string written before the bundle.
        Parcel _reply = this.transactForReply(11,_data);
        Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
        _reply.recycle();
        return _result;

	}

	@Override
	public final Bundle requestBundleWithData(int apiVersion, String packageName, String sku, Bundle extraParams) throws RemoteException {
        Parcel _data = this.obtainParcelWithToken();
        _data.writeInt( 9 );
        _data.writeString(packageName);
        _data.writeString(sku);
        ParcelHelper.writeTypedObject(_data,extraParams);
        Parcel _reply = this.transactForReply(12,_data);
        Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
        _reply.recycle();
        return _result;

	}

	@Override
	public final Bundle requestDualBundles(int apiVersion, String packageName, String sku, Bundle params, Bundle extraParams) throws RemoteException {
        Parcel _data = this.obtainParcelWithToken();
        _data.writeInt( 10 );
        _data.writeString(packageName);
        _data.writeString(sku);
        // The two bundles go in a fixed order, params before extraParams; swapping them would swap
        // how the remote side reads them.
        ParcelHelper.writeTypedObject(_data,params);
        ParcelHelper.writeTypedObject(_data,extraParams);
        Parcel _reply = this.transactForReply(901,_data);
        Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
        _reply.recycle();
        return _result;
	}

	@Override
	public final Bundle requestBundleWithOptions(int apiVersion, String packageName, String sku, Bundle extraParams) throws RemoteException {
        Parcel _data = this.obtainParcelWithToken();
        _data.writeInt( 9 );
        _data.writeString(packageName);
        _data.writeString(sku);
        ParcelHelper.writeTypedObject(_data,extraParams);
        // Code 902 sends the same field layout as code 12 and differs only in the transaction
        // code.
        Parcel _reply = this.transactForReply(902,_data);
        Bundle _result = ParcelHelper.readTypedObject(_reply,Bundle.CREATOR);
        _reply.recycle();
        return _result;

	}
}
