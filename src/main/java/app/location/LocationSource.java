package app.location;

/**
 * The source a {@link LocationNotifier} delivers locations for.
 */
interface LocationSource {
}
