package signinclient;

/**
 * Receives the results of a sign-in started by a SignInClient.
 */
public interface SignInCallbacks {
}
