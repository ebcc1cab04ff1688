package app.ui3;

/** Told when a BackAwareEditText receives the back key. */
public interface EditTextBackListener {

    void onEditTextBack(BackAwareEditText sender, String text);
}
