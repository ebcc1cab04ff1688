/*
 * Attaches one throwable to another as a suppressed exception through Throwable.addSuppressed,
 * which is found by reflection when the nested holder class is first initialized. If no matching
 * method is found, the call does nothing. Any failure, including the null checks on either
 * argument, is rethrown unchanged through sneakyThrow. createStrategy separately returns a kotlin
 * Random implementation.
 */
package app.errors;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class SuppressionHelper {

    public kotlin.random.Random createStrategy() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    public void addSuppressedSafely(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = SuppressedMethodHolder.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            // The leading throw lets the compiler see that the method ends here, even though
            // sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it, as the reflective call declares checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The static initializer runs once, on the first read of addSuppressedMethod, so the
     * reflective lookup is deferred until addSuppressedSafely is first used.
     */
    private static final class SuppressedMethodHolder {

        public static final Method addSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            Method found = null;
            for (Method it : throwableMethods) {
                Intrinsics.checkNotNullExpressionValue(it, "it");
                if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // Only the overload whose single parameter is Throwable matches. singleOrNull
                    // yields null for zero or several parameters.
                    if (Intrinsics.areEqual((Class) kotlin.collections.ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        found = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = found;

            for (Method it : throwableMethods) {
                Intrinsics.checkNotNullExpressionValue(it, "it");
                if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
                    break;
                }
            }
        }
    }
}
