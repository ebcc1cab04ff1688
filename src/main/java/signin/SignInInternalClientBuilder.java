/*
 * Builds SignInClientImpl clients for the internal sign-in Api, passing false as the third
 * argument and the bundle from SignInInternalOptions.createEmptyBundle() in place of the given
 * options.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.SignInClientImpl;

final class SignInInternalClientBuilder extends Api.AbstractClientBuilder {
   @Override
   public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
      // Null passes this cast; any other object that is not a SignInInternalOptions throws
      // ClassCastException.
      SignInInternalOptions internalOptions = (SignInInternalOptions)options;
      return new SignInClientImpl(context, looper, false, settings, SignInInternalOptions.createEmptyBundle(), connectionCallbacks, failedListener);
   }
}
