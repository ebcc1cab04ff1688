/*
 * Client contract that starts sign-in and accepts SignInCallbacks.
 */
package signin;

import com.google.android.gms.common.api.Api;

import signinclient.SignInCallbacks;

public interface SignInClient extends Api.Client {
   void signIn();

   void setCallbacks(SignInCallbacks callbacks);
}
