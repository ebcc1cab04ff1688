/*
 * Options type for the internal sign-in Api; createEmptyBundle, equals and hashCode each throw
 * NoSuchMethodError when called.
 */
package signin;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

public final class SignInInternalOptions implements Api.ApiOptions {
   public static Bundle createEmptyBundle() {
      throw new NoSuchMethodError();
   }

   @Override
   public final boolean equals(Object obj) {
      throw new NoSuchMethodError();
   }

   @Override
   public final int hashCode() {
      throw new NoSuchMethodError();
   }
}
