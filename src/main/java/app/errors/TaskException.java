package app.errors;

/**
 * Checked failure a task continuation may throw; the dependent task fails with it.
 */
public class TaskException extends Exception {
}
