package app;

/** Drops the singletons of the given classes, as a restart of the app does. */
public final class Singletons {

    private Singletons() {}

    public static void restart(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
