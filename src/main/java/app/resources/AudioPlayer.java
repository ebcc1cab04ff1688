package app.resources;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.LinkedList;

/**
 * plays queued audio files one after another
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	// singleton
	private static AudioPlayer instance;

	// internal variables
	LinkedList<AssetFileDescriptor> queue;
	/**
	 * One player is reused for every queued file. reset returns it to the idle state that
	 * setDataSource requires.
	 */
	MediaPlayer player;
	SharedPreferences sharedPref;
	Context context;
	float volume;
	String key;

	/**
	 * @param context android.content.Context
	 * @param preferenceKey preference key holding the volume
	 */
	public AudioPlayer(Context context, String preferenceKey) {
		this.context = context;
		this.key = preferenceKey;
		this.queue = new LinkedList<AssetFileDescriptor>();
		this.player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// This name matches the file used by the default shared preferences, so a settings screen
		// writing the same key changes the volume here.
		sharedPref = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_PRIVATE);
		// Stored as a percent with default 50, giving 0.5 on the 0..1 scale MediaPlayer.setVolume
		// takes.
		volume = (sharedPref.getInt(preferenceKey,50)) / 100.0f;
		player.setVolume(volume, volume);
	}

	/**
	 * create the singleton if needed and return it
	 */
	public static AudioPlayer getInstance(Context context, String preferenceKey) {
		// Later calls ignore both arguments.
		if (instance == null) {
			instance = new AudioPlayer(context, preferenceKey);
		}
		return instance;
	}

	/**
	 * add a file to the end of the queue
	 */
	public void enqueue(AssetFileDescriptor adf) {
		// Does not start playback. playNext does, and each completion then pulls the next file.
		queue.add(adf);
	}

	/**
	 * update the internal volume variable from prefs, set the volume and return the preference
	 * @return the preference
	 */
	public int refreshVolume() {
		int preference = sharedPref.getInt(key,50);
		volume = preference / 100.0f;
		player.setVolume(volume, volume);
		return preference;
	}

	/**
	 * take the next file from the queue and prepare it for playing
	 */
	public void playNext() {
		AssetFileDescriptor adf = queue.poll();
		// An empty queue ends the chain and the player stays idle until playNext is called again.
		if (adf != null) {
			try {
				player.reset();
				player.setVolume(volume, volume);
				Log.v("smma", "Volume = "+volume);
				player.setDataSource(adf.getFileDescriptor(), adf.getStartOffset(), adf.getLength());
			} catch (IllegalStateException ise) {
				// try to recover
				player.reset();
				// Retries once after a reset. A second failure is only logged.
				try {
					player.setDataSource(adf.getFileDescriptor(), adf.getStartOffset(), adf.getLength());
				} catch (Exception ex) {
					Log.v("smma", "MP exception while trying to play audio:" + ex.getMessage());
				}
			} catch (Exception e) {
				Log.v("smma", "MP exception while trying to play audio:" + e.getMessage());
			}

			// start prepare-async
			// playing will be triggered in onPrepared(MediaPlayer)
			try {
				player.prepareAsync();
			} catch (Exception e) {
				Log.v("smma", "MP exception while trying to play audio:" + e.getMessage());
			}
		}
	}

	/**
	 * Protection against cloning
	 * @return java.lang.Object
	 * @throws java.lang.CloneNotSupportedException CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * set the volume in percent and store it in the preferences.
	 * preference = 0 turns audio off. preference = 50 is default.
	 * @param preference volume in percent
	 */
	public void setVolume(int preference) {
		volume = preference / 100.0f;
		player.setVolume(volume, volume);
		// commit writes synchronously before returning. Example: 75 stores 75 and sets the player
		// to 0.75.
		sharedPref.edit().putInt(key, preference).commit();
	}

	// ==== INTERFACE: MediaPlayer.OnCompletionListener
	// play the next in queue
	@Override
	public void onCompletion(MediaPlayer mp) {
		playNext();
	}

	// ==== INTERFACE: MediaPlayer.OnErrorListener
	// log the error
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v("smma", "MP error what:" + what);
		// Returning false makes MediaPlayer call onCompletion next, so an error moves on to the
		// following file.
		return false;
	}

	// ==== INTERFACE: MediaPlayer.OnPreparedListener
	// start playing
	@Override
	public void onPrepared(MediaPlayer mp) {
		this.player.start();
	}
}
