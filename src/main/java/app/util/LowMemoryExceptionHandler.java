/*
 * Decides for each uncaught throwable whether to pass it straight to the wrapped handler or to
 * show a modal low-memory dialog first. A throwable counts as low-memory when its class is exactly
 * OutOfMemoryError or its message contains "memory". Anything else goes directly to the wrapped
 * handler, and so does a low-memory case with no live activity or one raised on the main thread.
 * Otherwise the thread and throwable are kept in fields, and a non-cancelable dialog is posted to
 * the UI thread; its button hands them to the wrapped handler and then ends the process.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import app.resources.AssetController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This class wraps the default exception handler; on low-memory errors off the main thread a
 * dialog is shown before the default handler is called.
 *
 */
public class LowMemoryExceptionHandler implements Thread.UncaughtExceptionHandler
{
	
	/**
	 * Ends every path: it receives each throwable either at once or after the dialog is confirmed.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Thread crashThread;
	private Throwable crashCause;
	
	public LowMemoryExceptionHandler( Thread.UncaughtExceptionHandler defaultHandler )
	{
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException( final Thread thread, final Throwable throwable )
	{
		Log.v("smma", "DefaultExceptionHandler caught exception: " + throwable.getMessage());

		// Log stacktrace
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter( result );
		throwable.printStackTrace( printWriter );
		Log.v("smma", "stacktrace:" + result.toString());
		throwable.printStackTrace();

		// The message test is case-sensitive, and the class test uses equals, so a subclass of
		// OutOfMemoryError takes the dialog path only if its message mentions memory. An
		// IllegalStateException whose message is "out of memory" does take it.
		if ((throwable.getMessage() == null || !throwable.getMessage().contains("memory")) && !throwable.getClass().equals(OutOfMemoryError.class)) {
			this.defaultHandler.uncaughtException(thread, throwable);
		}
		else {
			Activity activity = AppUtil.activity;
			// On the main thread the message loop has ended, so a dialog there could never be clicked.
			if (activity == null || activity.isFinishing() || thread == Looper.getMainLooper().getThread())
				this.defaultHandler.uncaughtException(thread, throwable);
			else {
				// Kept in fields because the click handler runs later on the UI thread. A second
				// low-memory crash before the click replaces them.
				this.crashThread = thread;
				this.crashCause = throwable;

				AppUtil.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(AppUtil.activity);
						builder.setTitle("Error");
						builder.setMessage("low memory!");
						builder.setCancelable(false);
						builder.setPositiveButton(AssetController.getInstance().getString("ok"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// System.exit(1) follows, so the process ends even if the
										// wrapped handler returns.
										LowMemoryExceptionHandler.this.defaultHandler.uncaughtException(
												LowMemoryExceptionHandler.this.crashThread, LowMemoryExceptionHandler.this.crashCause);
										System.exit(1);
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}
	}
}
