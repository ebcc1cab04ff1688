package app.errors;

import java.lang.reflect.Method;

import s3.l_2;

public class SuppressionHelper {

    public v3.c_2 createStrategy() {
        return new v3.b_2();
    }

    public void addSuppressedSafely(Throwable cause, Throwable exception) {
        try {
            l_2.f(cause, "cause");
            l_2.f(exception, "exception");
            Method method = SuppressedMethodHolder.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows any throwable without declaring it, as the reflective call declares checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressedMethodHolder {

        public static final Method addSuppressedMethod;

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            l_2.e(throwableMethods, "throwableMethods");
            Method found = null;
            for (Method it : throwableMethods) {
                l_2.e(it, "it");
                if (l_2.b(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    l_2.e(parameterTypes, "it.parameterTypes");
                    if (l_2.b((Class) j3.b_2.j(parameterTypes), Throwable.class)) {
                        found = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = found;

            for (Method it : throwableMethods) {
                l_2.e(it, "it");
                if (l_2.b(it.getName(), "getSuppressed")) {
                    break;
                }
            }
        }
    }
}
