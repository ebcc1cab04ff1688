package app.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * The purchase counts kept on the device (sku -> count), encrypted in the storage folder, with the
 * account they belong to. No store account is known here, so a saved file belongs to "device".
 */
public class PurchaseFile {

	private String accountName;
	private HashMap<String, Integer> purchases;

	private static File getFile() {
		return new File(FileUtils.getStoragePath(), "purchases.dat");
	}

	public void load() throws IOException, CipherUtil.CipherException {
		Properties p = CipherUtil.readProperties(getFile());
		this.accountName = (String) p.remove("account");
		this.purchases = new HashMap<String, Integer>();
		for (String sku : p.stringPropertyNames()) {
			this.purchases.put(sku, Integer.parseInt(p.getProperty(sku)));
		}
	}

	public void save() throws IOException, CipherUtil.CipherException {
		Properties p = new Properties();
		p.setProperty("account", this.accountName != null ? this.accountName : "device");
		if (this.purchases != null) {
			for (String sku : this.purchases.keySet()) {
				p.setProperty(sku, String.valueOf(this.purchases.get(sku)));
			}
		}
		CipherUtil.writeProperties(getFile(), p);
	}

	public String getAccountName() {
		return this.accountName;
	}

	public HashMap<String, Integer> getPurchases() {
		return this.purchases;
	}

	public void setPurchases(HashMap<String, Integer> purchases) {
		this.purchases = purchases;
	}
}
