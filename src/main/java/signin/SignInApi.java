/*
 * Sets up the sign-in client builders: the static block makes API a SignInClientBuilder and wraps
 * it and the internal builder in Api objects named SignIn.API and SignIn.INTERNAL_API, each with
 * its own client key. The Scope and Api objects it creates are not kept.
 */
package signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import signinclient.SignInClientImpl;

public final class SignInApi {
   private static final Api.ClientKey<SignInClientImpl> CLIENT_KEY = new Api.ClientKey<>();
   private static final Api.ClientKey<SignInClientImpl> INTERNAL_CLIENT_KEY = new Api.ClientKey<>();
   public static final Api.AbstractClientBuilder<SignInClientImpl, SignInOptions> API;
   private static final Api.AbstractClientBuilder<SignInClientImpl, SignInInternalOptions> INTERNAL_API = new SignInInternalClientBuilder();

   static {
      new Scope("profile");
      new Scope("email");
      API = new SignInClientBuilder();
      new Api<>("SignIn.API", API, CLIENT_KEY);
      new Api<>("SignIn.INTERNAL_API", INTERNAL_API, INTERNAL_CLIENT_KEY);
   }
}
