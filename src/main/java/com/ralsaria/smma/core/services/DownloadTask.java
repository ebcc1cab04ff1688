package com.ralsaria.smma.core.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import app.map2.SwisstopoUtils;

import app.util.AppUtil;
import app.util.FileUtils;
import app.util.MapRecordListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Thread that fetches one resource from url and reports to the listener: failures through
 * onDownloadFailed with a message, stored files through onDownloadSaved, and trail bytes through
 * onDownloadReceived.
 */
public class DownloadTask extends Thread {
	public enum ResourceType {
		pixelkarte256, pixelkarteNotUpsidedown, dhm, db, trail
	}

	private String url = null;
	private int offsetX = 0;
	private int offsetY = 0;
	private String path = null;
	private String errorDetail;
	private MapRecordListener listener;
	private ResourceType type;
	private boolean compressed = false;
	private boolean notifyOnSuccess = true;
	/**
	 * Shared by all instances. Only db downloads change it, so at most one db download runs at a
	 * time while other types run freely. A db download takes it from 0 to 1 in one atomic step, so
	 * two starting together cannot both pass.
	 */
	private static final AtomicInteger activeDownloads = new AtomicInteger(0);
	private boolean keepFlag = false;

	
	public DownloadTask(final String url, final String path, ResourceType type, boolean compressed,
			final boolean notifyOnSuccess, final boolean keepFlag, MapRecordListener listener) {
		this.url = url;
		this.path = path;
		this.listener = listener;
		this.type = type;
		this.compressed = compressed;
		this.notifyOnSuccess = notifyOnSuccess;
		this.keepFlag = keepFlag;
	}

	/**
	 * Downloads the file by creating a HTTP connection, then the tmp file. If the
	 * file is present then it is exported on the filesystem.
	 */
	@Override
	public void run() {
		URL tmpUrl = null;
		if (type == ResourceType.db) {
			// only one db download at a time
			while (!activeDownloads.compareAndSet(0, 1)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.v("bwma", "Download: Exeption while sleeping:");
					e.printStackTrace();
				}
			}
			// Every later exit of the db branch decrements the count taken above again, which
			// releases the next waiting db download.
		}

		// Convert the URL String to a URL object
		try {
			tmpUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.v("bwma", "Download : 01: " + e.getMessage() + "\n");
		}

		HttpURLConnection conn = null;
		if (type == ResourceType.db) {
			// db and dhm write into path + ".tmp" and rename only after the stream has been fully
			// read, so path only ever receives a completely read download.
			File filetmp = new File(path + ".tmp");
			// 1st try loop: try open the resource
			try {
				conn = (HttpURLConnection) tmpUrl.openConnection();
				conn.setDoInput(true);
				// 2st try loop: try download and save the content
				InputStream is = new BufferedInputStream(conn.getInputStream());

				FileOutputStream fos = new FileOutputStream(filetmp, false);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer = new byte[1024];
				int length = 0;
				while ((length = is.read(buffer, 0, 1024)) > 0) {
					bos.write(buffer, 0, length);
				}
				bos.close();
				fos.close();
				is.close();
				filetmp.renameTo(new File(path));
			} catch (IOException e) {
				// here you would need to check what type of exception did
				// happen, and then determine if we should retry
				listener.onDownloadFailed(url, path, 0, "IOError while saving db File: " + e.getMessage());
				if (conn != null) {
					try {
						Log.v("bwma", "Download ConnectionURL: " + conn.getURL());
						Log.v("bwma", "Download ConnectionResponceCode: " + conn.getResponseCode());
						Log.v("bwma", "Download ConnectionErrorStream:" + FileUtils.readStream(conn.getErrorStream()));
						Log.v("bwma", "\n");
					} catch (IOException eeee) {
					}
				}
				e.printStackTrace();
				activeDownloads.decrementAndGet();
				return;
			}
			// 2nd: the file is good: import it ;-)
			listener.onDownloadSaved(url, path, 0, notifyOnSuccess, keepFlag);
			activeDownloads.decrementAndGet();
			return;
		} else if (type == ResourceType.dhm) {
			File filetmp = new File(path + ".tmp");
			File file = new File(path);
			// 1st try loop: try open the resource
			try {
				conn = (HttpURLConnection) tmpUrl.openConnection();
				conn.setDoInput(true);
				// 2st try loop: try download and save the content
				InputStream is = new BufferedInputStream(conn.getInputStream());
				FileOutputStream fos = new FileOutputStream(filetmp, false);
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
				byte[] buffer = new byte[1024];
				int length = 0;
				int count = 0;
				while ((length = is.read(buffer, 0, 1024)) > 0) {
					bos.write(buffer, 0, length);
					count += length;
				}
				bos.close();
				fos.close();
				is.close();

				// A dhm file is accepted only at exactly 320000 bytes. Any other size returns
				// before the rename and is reported as an error.
				if (count != 320000) {
					file.delete();
					listener.onDownloadFailed(url, path, 0, "Filesize dosn't match: expected:320000 got:" + count);
					return;
				}
				filetmp.renameTo(file);
			} catch (IOException e) {
				// here you would need to check what type of exception did
				// happen, and then determine if we should retry
				listener.onDownloadFailed(url, path, 0, "IOError while saving db File: " + e.getMessage());
				if (conn != null) {
					try {
						Log.v("bwma", "Download ConnectionURL: " + conn.getURL());
						Log.v("bwma", "Download ConnectionResponceCode: " + conn.getResponseCode());
						Log.v("bwma", "\n");
					} catch (IOException eeee) {
					}
				}
				e.printStackTrace();
				return;
			}
			// 2nd: the file is good: import it ;-)
			listener.onDownloadSaved(url, file.getAbsolutePath(), 2, notifyOnSuccess, keepFlag);
			return;
		}
		
		// 1st: try loop: get resource
		HttpGet httpget = null;
		try {
			httpget = new HttpGet(tmpUrl.toURI());
		} catch (URISyntaxException e) {
			Log.v("bwma", "Download: 02: " + e.getMessage() + "\n");
		}

		// 2nd: try loop: receive resource
		InputStream inflated = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpget);
			HttpEntity entity = response.getEntity();
			// Buffers the whole response body in memory before the content stream is read.
			BufferedHttpEntity bhe = new BufferedHttpEntity(entity);
			inflated = bhe.getContent();
		} catch (Exception e) {
			listener.onDownloadFailed(url, path, 0, "Error: " + e.getMessage());
			return;
		}

		byte[] ba = null;

		// decode the swisstopo compressed files
		if (compressed) {
			try {
				ba = SwisstopoUtils.decodeSwisstopoFile(inflated);
			} catch (Exception e) {
				listener.onDownloadFailed(url, path, 0, "Dowload: " + e.getMessage());
				return;
			}
		} else {
			// db has already returned, so this branch always reads the raw bytes.
			if (type != ResourceType.db) {
				try {
					ba = FileUtils.readAllBytes(inflated);
				} catch (Exception e) {
					listener.onDownloadFailed(url, path, 0, "Error: " + e.getMessage());
					return;
				}
			}
		}

		// check if received file is a png (sanity)
		if ((type == ResourceType.pixelkarte256 || type == ResourceType.pixelkarteNotUpsidedown)
				&& (ba == null || ba.length < 4
						|| (!(ba[1] == 0x50 && ba[2] == 0x4E && ba[3] == 0x47)
								&& !(ba[1] == 'p' && ba[2] == 'n' && ba[3] == 'g')))) {
			if (errorDetail != null && errorDetail.length() >= 1) {
				listener.onDownloadFailed(url, path, 0, "file is NOT a PNG! " + errorDetail);
			} else {
				listener.onDownloadFailed(url, path, 0, "file is NOT a PNG!");
			}
			return;
		}

		File file = null;

		if (type == ResourceType.pixelkarte256 || type == ResourceType.pixelkarteNotUpsidedown) {
			if (type == ResourceType.pixelkarteNotUpsidedown) { // now flip it!
				Bitmap source = BitmapFactory.decodeByteArray(ba, 0, ba.length);
				// decodeByteArray returns null for data it cannot decode.
				if (source == null) {
					listener.onDownloadFailed(url, path, 0, "file is NOT a PNG!");
					return;
				}
				Matrix matrix = new Matrix();
				// A y scale of -1 flips the image vertically. Only the top-left area of at most
				// 200x200 is kept, e.g. a 256x256 source becomes a flipped 200x200.
				matrix.postScale(1.0f, -1.0f);
				Bitmap destination = Bitmap.createBitmap(source, 0, 0, Math.min(200, source.getWidth()),
						Math.min(200, source.getHeight()), matrix, true);

				// scale to the 256x256 tile size
				if (destination.getWidth() != 256 || destination.getHeight() != 256) {
					// Scaling without filtering, e.g. the 200x200 crop is stretched back to
					// 256x256.
					destination = Bitmap.createScaledBitmap(destination, 256, 256, false);
				}

				ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				destination.compress(Bitmap.CompressFormat.PNG, 100, out2);
				destination.recycle();
				ba = out2.toByteArray();
			}

			// xor and save
			if ((notifyOnSuccess && SwisstopoUtils.swisstopoEnabled)
					|| (!notifyOnSuccess && SwisstopoUtils.legacyModeFlag)) {
				byte[] uid = SwisstopoUtils.getDeviceUuid(AppUtil.activity, false).getBytes();
				ba = FileUtils.xorBytes(ba, uid);
			}

			try {
				new File(path).getParentFile().mkdirs();
				file = new File(path);
				file.getParentFile().mkdirs();

				FileOutputStream fos = new FileOutputStream(file);
				// The PNG check guarantees at least 4 bytes, so the buffer size is positive and
				// the write goes out in one pass.
				BufferedOutputStream bos = new BufferedOutputStream(fos, ba.length);
				bos.write(ba, 0, ba.length);
				bos.flush();
				bos.close();
			} catch (Exception e) {
				listener.onDownloadFailed(url, path, 2, "Exception while saving:" + e.getMessage());
				return;
			}
			listener.onDownloadSaved(url, file.getAbsolutePath(), 2, notifyOnSuccess, keepFlag);
		} else if (type == ResourceType.trail) {
			listener.onDownloadReceived(url, path, 0, notifyOnSuccess, keepFlag, ba, offsetX, offsetY);
		}
	}
}
