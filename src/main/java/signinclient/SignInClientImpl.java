package signinclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import signin.SignInOptions;

/**
 * The sign-in service client of play-services-base, with the SignInOptions overload the builders
 * call. As in the library's own builder, the options are not used: the extras come from the
 * ClientSettings.
 */
public class SignInClientImpl extends com.google.android.gms.signin.internal.SignInClientImpl {
	public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings, SignInOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
		this(context, looper, requiresSignIn, settings, createBundleFromClientSettings(settings), connectionCallbacks, failedListener);
	}

	public SignInClientImpl(Context context, Looper looper, boolean requiresSignIn, ClientSettings settings, Bundle extras, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
		super(context, looper, requiresSignIn, settings, extras, connectionCallbacks, failedListener);
	}
}
