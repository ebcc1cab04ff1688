package app.location;

/**
 * Adds nothing to k2.m_2. An instance behaves exactly like its superclass.
 */
final class EmptyLocationCallback extends k2.m_2 {
}
