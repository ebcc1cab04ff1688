/*
 * Options value for the public sign-in Api. The private constructor stores none of its arguments,
 * so no instance holds state, and DEFAULT_OPTIONS is the one instance built here.
 */
package signin;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class SignInOptions implements Api.ApiOptions {
   @NonNull
   public static final SignInOptions DEFAULT_OPTIONS;

   // the arguments are not stored
   private SignInOptions(boolean firstFlag, boolean secondFlag, String firstValue, boolean thirdFlag, String secondValue, String thirdValue, boolean fourthFlag, Long firstId, Long secondId) {
   }

   @Override
   public final boolean equals(Object obj) {
      if(obj == this) {
         return true;
      } else if(obj instanceof SignInOptions) {
         SignInOptions other = (SignInOptions)obj;
         // Each Objects.equal(null, null) is true, so any two SignInOptions compare equal.
         return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // The hash is built only from fixed values, so all instances share one hash, which matches
      // equals.
      return Objects.hashCode(new Object[]{false, Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false), null, null, null, null});
   }

   static {
      new SignInOptions.Builder();
      DEFAULT_OPTIONS = new SignInOptions(false, false, (String)null, false, (String)null, (String)null, false, (Long)null, (Long)null);
   }

   public static final class Builder {
      public Builder() {
      }
   }
}
