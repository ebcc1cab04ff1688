package input.content;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

/**
 * Wrapper to provide {@link InputContentInfo}-alike API for APIs prior to Level 25.
 */
public final class InputContentCompat {
	/**
	 * Chosen once at construction from the OS level and never changed, so every accessor delegates
	 * to the same implementation.
	 */
	private final InputContentImpl impl;

	/**
	 * 생성자
	 * @param contentUri android.net.Uri
	 * @param description android.content.ClipDescription
	 * @param linkUri android.net.Uri
	 */
	public InputContentCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
		// InputContentInfo exists only from API 25, so Api25Impl is created only behind this check
		// and the one in wrap. Older devices get LegacyImpl, which just holds the three values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			impl = new Api25Impl(contentUri, description, linkUri);
		} else {
			impl = new LegacyImpl(contentUri, description, linkUri);
		}
	}

	/**
	 * Used by wrap to keep an existing platform instance instead of building a new one.
	 */
	private InputContentCompat(InputContentImpl impl) {
		this.impl = impl;
	}

	/**
	 * Wraps the {@link InputContentInfo} instance to provide as the type
	 * defined in the compat library.
	 * @param inputContentInfo android.view.inputmethod.InputContentInfo
	 * @return An instance of the wrapper class or {@code null} if {@code inputContentInfo}
	 * is {@code null} or the OS is older than API level 25.
	 */
	public static InputContentCompat wrap(Object inputContentInfo) {
		if (inputContentInfo == null) {
			return null;
		}
		// Below API 25 even a non-null argument yields null, because no platform instance can
		// exist there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return null;
		}
		return new InputContentCompat(new Api25Impl(inputContentInfo));
	}

	/**
	 * @return {@link InputContentInfo#getContentUri()}
	 */
	public Uri getContentUri() {
		return impl.getContentUri();
	}

	/**
	 * @return {@link InputContentInfo#getDescription()}
	 */
	public ClipDescription getDescription() {
		return impl.getDescription();
	}

	/**
	 * @return {@link InputContentInfo#getLinkUri()}
	 */
	public Uri getLinkUri() {
		return impl.getLinkUri();
	}

	public void requestPermission() {
		impl.requestPermission();
	}

	/**
	 * @return android.view.inputmethod.InputContentInfo instance if the current OS supports it.
	 * {@code null} otherwise.
	 */
	public Object getInputContentInfo() {
		return impl.getInputContentInfo();
	}

	private interface InputContentImpl {
		Uri getContentUri();
		ClipDescription getDescription();
		Uri getLinkUri();
		void requestPermission();
		Object getInputContentInfo();
	}

	private static final class LegacyImpl implements InputContentImpl {
		private final Uri contentUri;
		private final ClipDescription description;
		private final Uri linkUri;

		LegacyImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
			this.contentUri = contentUri;
			this.description = description;
			this.linkUri = linkUri;
		}

		@Override
		public Uri getContentUri() {
			return contentUri;
		}

		@Override
		public ClipDescription getDescription() {
			return description;
		}

		@Override
		public Uri getLinkUri() {
			return linkUri;
		}

		/**
		 * There is nothing to grant before API 25, so this does nothing.
		 */
		@Override
		public void requestPermission() {
		}

		@Override
		public Object getInputContentInfo() {
			return null;
		}
	}

	/**
	 * API wrapper for {@link InputContentInfo}
	 */
	private static final class Api25Impl implements InputContentImpl {
		final InputContentInfo info;

		Api25Impl(Uri contentUri, ClipDescription description, Uri linkUri) {
			this.info = new InputContentInfo(contentUri, description, linkUri);
		}

		/**
		 * Throws ClassCastException if the object is not an InputContentInfo.
		 */
		Api25Impl(Object inputContentInfo) {
			this.info = (InputContentInfo) inputContentInfo;
		}

		@Override
		public Uri getContentUri() {
			return info.getContentUri();
		}

		@Override
		public ClipDescription getDescription() {
			return info.getDescription();
		}

		@Override
		public Uri getLinkUri() {
			return info.getLinkUri();
		}

		@Override
		public void requestPermission() {
			info.requestPermission();
		}

		@Override
		public Object getInputContentInfo() {
			return info;
		}
	}
}
