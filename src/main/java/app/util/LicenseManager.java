package app.util;

import android.util.Log;

import app.resources.AssetController;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The app's licence for the full version. It is created from a store purchase of the full version
 * (PurchaseController), or answered by the licence server when a product key is activated or this
 * device is added to an account. It is kept encrypted in the licence store, a file in the storage
 * folder, and is valid until its expiration date.
 */
public class LicenseManager {

	/** The account screen, shown the progress and the answer of a licence server request. */
	public interface AccountActivity {
		void refresh();
		void showMessageDialog(String title, String message);
		void showProgress();
		void hideProgress();
	}

	/** A licence from a store purchase runs a year; PurchaseController renews it while the store holds the purchase. */
	private static final long STORE_LICENSE_MILLIS = 365L * 24 * 60 * 60 * 1000;

	private static LicenseManager instance;
	private final LicenseStore licenseStore = new LicenseStore();
	private AccountActivity accountActivity;

	public static LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	public LicenseStore getLicenseStore() {
		return licenseStore;
	}

	public void setAccountActivity(AccountActivity a) {
		this.accountActivity = a;
	}

	public boolean hasValidLicense() {
		Date expiration = getExpirationDate();
		return licenseStore.get("token") != null && expiration != null && expiration.after(new Date());
	}

	/**
	 * Creates the licence for a store purchase token.
	 *
	 * @param save true to keep it in the licence store, else it lasts until the app ends
	 */
	public void createLicense(String token, boolean save) {
		Properties license = new Properties();
		license.setProperty("token", token);
		license.setProperty("expiration", String.valueOf(System.currentTimeMillis() + STORE_LICENSE_MILLIS));
		licenseStore.set(license, save);
		AccountActivity screen = accountActivity;
		if (screen != null) {
			screen.refresh();
		}
	}

	/** @return the end of the licence, or null without one */
	public Date getExpirationDate() {
		String millis = licenseStore.get("expiration");
		return millis == null ? null : new Date(Long.parseLong(millis));
	}

	public String getExpirationDateText() {
		Date expiration = getExpirationDate();
		return expiration == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(expiration);
	}

	/** The account name the licence server linked this device to, or null. */
	public String getLicenseName() {
		return licenseStore.get("name");
	}

	public String getLicenseOwner() {
		return licenseStore.get("owner");
	}

	/** Asks the licence server to activate a product key (19 characters, as printed). */
	public void startActivation(final String productKey) {
		askServer("ActivationRefused", () -> LicenseServer.activate(productKey));
	}

	/** Asks the licence server to add this device to the user's account. */
	public void startAddDevice(final String user, final String password) {
		askServer("AddDeviceRefused", () -> LicenseServer.addDevice(user, password));
	}

	/** Runs the request off the UI thread; a licence answered is stored, a refusal is shown. */
	private void askServer(final String refusedKey, final Callable<Properties> request) {
		new Thread(() -> {
			AccountActivity screen = accountActivity;
			if (screen != null) {
				screen.showProgress();
			}
			Properties license = null;
			try {
				license = request.call();
			} catch (Exception e) {
				Log.v("smma", "LM: licence server request failed: " + e.getMessage());
			}
			if (screen != null) {
				screen.hideProgress();
			}
			if (license != null) {
				licenseStore.set(license, true);
				if (screen != null) {
					screen.refresh();
				}
			} else if (screen != null) {
				screen.showMessageDialog("BW Map-Account", AssetController.getInstance().getString(refusedKey));
			}
		}).start();
	}

	/**
	 * The stored licence (token, name, owner, expiration in ms since 1970), read again when the
	 * storage folder has changed.
	 */
	public static class LicenseStore {

		private Properties license;
		private File loadedFrom;

		private static File getFile() {
			return new File(FileUtils.getStoragePath(), "license.dat");
		}

		synchronized String get(String key) {
			File file = getFile();
			if (!file.equals(loadedFrom)) {
				loadedFrom = file;
				try {
					license = CipherUtil.readProperties(file);
				} catch (FileNotFoundException e) {
					license = new Properties();
				} catch (Exception e) {
					Log.e("bwma", "LM: cannot read the licence: " + e.getMessage());
					license = new Properties();
				}
			}
			return license.getProperty(key);
		}

		synchronized void set(Properties newLicense, boolean save) {
			license = newLicense;
			loadedFrom = getFile();
			if (save) {
				try {
					CipherUtil.writeProperties(loadedFrom, newLicense);
				} catch (Exception e) {
					Log.e("bwma", "LM: cannot save the licence: " + e.getMessage());
				}
			}
		}

		/** Removes the licence, also from the storage folder. */
		public synchronized void clear() {
			license = new Properties();
			loadedFrom = getFile();
			loadedFrom.delete();
		}
	}
}
