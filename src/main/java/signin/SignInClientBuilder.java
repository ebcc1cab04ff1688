/*
 * Builds SignInClientImpl clients for the public sign-in Api. The options object is cast to
 * SignInOptions, a null value is replaced by DEFAULT_OPTIONS, and the client is created with true
 * as its third argument.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import signinclient.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
   @Override
   public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
      SignInOptions signInOptions;
      // Any options object that is not a SignInOptions makes this cast throw ClassCastException.
      if((signInOptions = (SignInOptions)options) == null) {
         signInOptions = SignInOptions.DEFAULT_OPTIONS;
      }

      return new SignInClientImpl(context, looper, true, settings, signInOptions, connectionCallbacks, failedListener);
   }
}
