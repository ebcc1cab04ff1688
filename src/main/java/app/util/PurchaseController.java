/*
 * Holds one shared billing state for the app: a billing client, the store's in-app purchases,
 * queried details for the full version, and a locally stored map of counts per product.
 * setupBillingClient, called through initialize, connects the client; after a successful setup it
 * loads purchases and queries details, which later feed entitlement checks and purchase launches.
 * New purchases arrive in onPurchasesUpdated, which creates a license for the full version,
 * acknowledges unacknowledged purchases, reloads the purchase list and notifies registered
 * listeners. loadLocalPurchases and saveLocalPurchases read the purchase file and merge it with
 * the local counts, and notable steps are appended to a purchase log file as timestamped lines.
 */
package app.util;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralsaria.smma.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PurchaseController implements PurchasesUpdatedListener, ConsumeResponseListener {

	/**
	 * Created on the first getInstance call and then reused.
	 */
	private static PurchaseController instance;
	private Activity activity;
	private BillingClient billingClient;
	/**
	 * True only between a successful setup callback and a disconnect. refreshPurchases does
	 * nothing while it is false, and setupBillingClient does not run again while it is true.
	 */
	private boolean billingReady;
	/**
	 * Maps a product id to its purchase count as kept in the purchase file. While it is null,
	 * count lookups treat every product as zero.
	 */
	private HashMap<String, Integer> localPurchases = null;
	/**
	 * Set by purchase(); the consume callback also logs it.
	 */
	public String selectedSku;
	/**
	 * Filled by querySkuDetails. launchPurchaseFlow can start a purchase only for a product found
	 * here.
	 */
	private List<SkuDetails> skuDetails;
	public String price="";		// price of the full version, see querySkuDetails()
	private Activity setupActivity = null;
	private boolean connecting;
	/**
	 * Store purchases from the last refreshPurchases; null until billing is ready, which the
	 * checks read as nothing owned. Each refresh replaces the whole list, and readers lock on the
	 * list object they see.
	 */
	private List<Purchase> purchases;
	private ArrayList<MapDataListener> listeners=new ArrayList<MapDataListener>();	// these listeners will be notified if there is a new purchase available
	
	public static Activity currentActivity;
	
	public static PurchaseController getInstance() {
		if (PurchaseController.instance==null) {
			PurchaseController.instance=new PurchaseController();
		}
		return PurchaseController.instance;
	}
	
	/**
	 * add listener that will be notified when purchases have been updated
	 */	
	public void addListener(MapDataListener l) {
		// A listener that is already registered is ignored, so each listener is notified once per
		// update.
		if (!this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}
	
	public void removeListener(MapDataListener l) {
		this.listeners.remove(l);
	}
	
	/**
	 * Calls the listeners in registration order on the caller's thread. Listeners must not
	 * register or unregister from inside onPurchasesUpdated, because this loop iterates the list
	 * directly.
	 */
	public void notifyListeners() {
		for (MapDataListener l:this.listeners) {
			l.onPurchasesUpdated();
		}
	}
	
	/**
	 * querySkuDetails must already have delivered details for sku; otherwise launchPurchaseFlow
	 * only logs and returns.
	 */
	public void purchase(final String sku, Activity a) {
		this.selectedSku = sku;
		this.launchPurchaseFlow(a);
		
	}

	/**
	 * Initializes the billing client
	 * 
	 * @param a activity
	 */
    public void initialize(Activity a) {
        setupBillingClient(a);
    }
	
	private void launchPurchaseFlow(Activity a) {
		// Details arrive asynchronously after setup, so a purchase requested earlier ends here
		// with only a log line.
		if (this.skuDetails==null || this.skuDetails.size()==0) {
			String m="PC.doBuy empty SKUDetails-List...";
			Log.e("bwma", m);
			return;
		}
		
		// loop through all sku details and find selectedSku
		// only then create the necessary parameters
		SkuDetails skuDetail=null;
		// The first detail whose product id matches exactly is used; this match is case-sensitive,
		// unlike the equalsIgnoreCase checks elsewhere.
		for (SkuDetails d: this.skuDetails) {
			if (d.getSku().equals(this.selectedSku)) {
				skuDetail=d;
				break;
			}
		}
		
		if (skuDetail==null) {
			String m="PC.doBuy: Could not find sku in skulist";
			Log.e("bwma", m);
			return;
		}		
		
		BillingFlowParams billingParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetail)
				.build();

		// Code 0 means the flow started; the purchase outcome arrives later in onPurchasesUpdated.
		int responseCode=this.billingClient.launchBillingFlow(a,billingParams).getResponseCode();
		Log.e("bwma", "PC: ResponseCode = " + responseCode);
		
		// Code 7 is the billing library's item-already-owned result; reloading the purchases lets
		// the entitlement checks see the owned item.
		if (responseCode==7) {
			// Item already owned, so refresh inventory
			Log.e("bwma", "PC: Item already owned, refreshing inventory");
			this.refreshPurchases();
		} else if (responseCode!=0) {
			String m="PC.doBuy: Could not launch Billing-Flow; Billing-ResponseCode: " + responseCode;
			Log.e("bwma", m);
		}
	}


    /**
     * Only logs the result, whatever its response code.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			Log.v("bwma", "Purchase acknowledged");
		}
	};

	/**
	 * Called when purchases have been updated; acknowledges new purchases
	 *
	 * @param billingResult billing result
	 * @param purchases purchases list
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		Log.v("bwma","PC: OnPurchasesUpdated");

		// A null list carries nothing to process, so the purchases are reloaded from the client
		// instead; listeners are not notified on this path.
		if(purchases == null) {
			Log.e("bwma", "PC: Got a null list when querying purchases");
			this.refreshPurchases();
			return;
		}
        for(Purchase purchase : purchases){
            // Only the PURCHASED state counts, so pending purchases get no license or
            // acknowledgement here.
            if (purchase.getPurchaseState() == 1) {	// purchased

				// Only the first product id of each purchase is considered.
				String sku = purchase.getSkus().get(0);
				logPurchase("purchased",purchase.getSkus().get(0));
                if (sku.equalsIgnoreCase("com.ralsaria.lgl.bwm.full_a")) {
					// The order id serves as the license token.
					String token = purchase.getOrderId();

					// Create License File
					LicenseManager.getInstance().createLicense(token, true);
                }

				if(!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
							.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
					billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
				}
            }
        }
		// Reloads synchronously, so entitlement checks already see the new purchases when the
		// listeners react.
		this.refreshPurchases();
		notifyListeners();
	}
	
	/**
	 * Called when a consume request has finished.
	 */
	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) 
	{
		Log.v("bwma", "PC.onConsumeResponse");
        // Response 0 means success. The log names selectedSku, which is the product last chosen in
        // purchase() and not necessarily the consumed one.
        if (billingResult.getResponseCode() == 0) {
			this.logPurchase("consumed",selectedSku);
        } else {
			this.logPurchase("error consuming",selectedSku);
			Log.v("smma", "PC.mConsumeFinishedListener could not consume:" + this.selectedSku + " debugMessage: " + billingResult.getDebugMessage());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Refusing to clone keeps the getInstance object as the only instance.
		throw new CloneNotSupportedException(); 
	}
	
	/**
	 * Consume all purchases of the full version, so that
	 * the full version of the app would be available for purchase again.
	 */
	public void consumeFullPurchases() {
		// Iterates the list from the last refresh, so refreshPurchases must have filled it. Each
		// full-version purchase is consumed asynchronously and confirmed with a toast.
		for(Purchase purchase : this.purchases) {
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
			if (purchase.getSkus().get(0).equalsIgnoreCase("com.ralsaria.lgl.bwm.full_a") ) {
				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(
							BillingResult billingResult, String purchaseToken) {
							Log.v("bwma","PC: Has been consumed: " + purchaseToken+ " - "+ billingResult.getDebugMessage());
						AppUtil.showToast("Vollversion erfolgreich konsumiert!");
					}
				});
			}

		}
	}
	
	/**
	 * Create a random id
	 * 
	 * @return 8 character long hex id
	 */
	public String generateRandomId() {
		// Each nextInt gives 1 to 8 hex digits without leading zeros, so the loop appends until
		// there are at least 8 and the first 8 are kept. For example, "1a2b" followed by
		// "c3d4e5f6" gives 1A2BC3D4.
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		while (sb.length() < 8) {
			sb.append(Integer.toHexString(r.nextInt()));
		}
		return sb.toString().substring(0, 8).toUpperCase();
	}

	
	/**
	 * check, whether the user has an entitlement for sku
	 * 
	 * @param sku product id
	 * @return true, if entitlement is valid
	 */
	public boolean hasEntitlement(String sku) {
		// In debug builds, the subscription product is granted whenever the viewing preference is
		// set, before the store list is consulted. An exception while reading that preference
		// returns false.
		if (Main.DEBUG&&
			sku.equalsIgnoreCase("com.ralsaria.swisstopo.abo1"))   {
			 boolean viewing;
			 try {
				 viewing=PreferenceManager.getDefaultSharedPreferences(this.activity).getBoolean("com.ralsaria.bwma.pViewing", false);
			 } catch (Exception e) {
				 return false;
			 }
			 if (viewing) {
				return true;
			 }
		}

		if (this.purchases==null) {
			return false;	// purchases for user not (yet) downloaded
		}
		synchronized (this.purchases) {
			// For this product an entitlement lasts 90 days from its purchase time.
			if (sku.equalsIgnoreCase("com.ralsaria.swisstopo.abo1")) {
				for (Purchase p:this.purchases) {
					if (p.getSkus().get(0).equalsIgnoreCase(sku)) {
						if (p.getPurchaseState()==1) {	// purchased
							//
							// test for timespan
							//
							long purchaseTimeInSeconds=p.getPurchaseTime()/1000;	// millis to sec
							// 90 days is 7,776,000 seconds. A purchase at 1,000,000 s stays valid
							// while the current time is below 8,776,000 s.
							long purchaseTimeIn90DaysInSeconds=purchaseTimeInSeconds+60*60*24*90;	// now valid in 90 days
							long now=new Date().getTime()/1000;	// millis to sec (now)
							if (purchaseTimeIn90DaysInSeconds>now) {
								return true;
							}
						}
					}
				}
			} else if (sku.equalsIgnoreCase("com.ralsaria.amma.tilespackage500") ||
				sku.equalsIgnoreCase("com.ralsaria.amma.tilespackage2000")) {
				int c=0;
				if (this.localPurchases!=null&&this.localPurchases.containsKey(sku)) {
					c=this.localPurchases.get(sku);
				}
				
				if (c>0) {
					return true;
				}					
			} else {
				// basic: have any sku
				for (Purchase p:this.purchases) {
					if (p.getSkus().get(0).equalsIgnoreCase(sku)) {
						if (p.getPurchaseState()==1) {	// purchased
							return true;
						}
					}
				}	
			}
		}
		return false;
	}
	
	/**
	 * @param sku product id
	 * @return 0 or any count
	 */
	public int getPurchaseCount(String sku) {
		
		// Tile packages are counted from localPurchases. A null map, a missing entry or a count
		// that is not positive all lead to 0.
		if (sku.equalsIgnoreCase("com.ralsaria.lgl.tilespackage500") ||
			sku.equalsIgnoreCase("com.ralsaria.lgl.tilespackage2000")) {
			int c=0;
			if (this.localPurchases!=null&&this.localPurchases.containsKey(sku)) {
				c=this.localPurchases.get(sku);
			}
			
			if (c>0) {
				return c;
			}					
		} else {
			if (this.purchases==null) {
				return 0;		// purchases for user not (yet) downloaded
			}			
			// Other products count the purchased store entries whose first id matches; two
			// purchased entries and one pending entry give 2.
			synchronized (this.purchases) {	
				// basic: have any sku
				int c=0;
				for (Purchase p:this.purchases) {
					if (p.getSkus().get(0).equalsIgnoreCase(sku)) {
						if (p.getPurchaseState()==1) {	// purchased
							c++;
						}
					}
				}
				return c;
			}
		}	
		return 0;
	}	


	/**
	 * get the udid (device-id) of this device
	 * a new one is generated and stored if it is not already present
	 */
	public String getUdid(Context c) {
		// The package name plus "_preferences" is the same file that PreferenceManager's default
		// instance uses. PreferencesReset does not remove this key, so the id survives a reset.
		SharedPreferences preferences = c.getSharedPreferences(c.getPackageName() + "_preferences",0);
		String udid = preferences.getString("com.ralsaria.bwma.udid", null);
		if (udid == null) {
			udid = generateRandomId();
			// apply writes asynchronously; the id returned is the one being stored.
			preferences.edit().putString("com.ralsaria.bwma.udid", udid).apply();
		}
		return udid;
	}
	
	/**
	 * Checks if the given in-app item (sku) is locally available
	 * Needs to have PurchaseController running.
	 * 
	 * @param sku Product-Id
	 * @return true, if the product has already been purchased
	 */
	public boolean checkPurchased(String sku)
	{
		return this.hasEntitlement(sku);
	}
		
	/**
	 * load the inventory stored locally 
	 */
	public void loadLocalPurchases(Activity a) {
		String m="";
		PurchaseFile pcf = new PurchaseFile();
		// A missing file starts an empty map and returns at once. Any other failure is only
		// logged, and the method carries on with whatever pcf holds.
		try {
			pcf.load();
		} catch (FileNotFoundException e) {
			this.logPurchase("PC.loadPurchasesFromFile: no backup/local purchase file found, initializing...", null);
			this.localPurchases = new HashMap<String, Integer>();
			return;
		} catch (Exception e) {
			Log.v("smma", "PC.loadPurchasesFromFile: something went wrong while trying to load file! e:" + e.getMessage());
			this.logPurchase("PC something went wrong while trying to load purchaseControllerFile! e:" + e.getMessage(), null);

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			this.logPurchase("StackTrace:"+sw.toString(), null);
		}
		AccountManager am = (AccountManager) a.getSystemService(Context.ACCOUNT_SERVICE);
		logPurchase("Checking accounts", null);
		// Counts are taken over only when the file names an account. Without one, localPurchases
		// keeps its previous value, which may still be null.
		if (pcf.getAccountName()!=null) {
			logPurchase("Done checking accounts", null);
			logPurchase("Found account", null);
			HashMap<String, Integer> p = pcf.getPurchases();
			if (p!=null) {
				this.localPurchases = p;
				m="PC.loadPurchasesFromFile 500:"+this.localPurchases.get("com.ralsaria.lgl.tilespackage500")+"  2000:"+this.localPurchases.get("com.ralsaria.lgl.tilespackage2000");
			} else {
				this.localPurchases = new HashMap<String, Integer>();
				m="PC.loadPurchasesFromFile: initializing new localPurchases, account from pcf not found locally!";
				Log.v("smma", "PC.loadPurchasesFromFile: initializing new localPurchases, account from pcf not found locally!");
			}				
		} else {
			m="PC.loadPurchasesFromFile pcf.getAccountName()==null";
		} 
		this.logPurchase(m, null);
	}
	
	@SuppressLint("SimpleDateFormat")
	public void logPurchase(String msg, String sku) {

		// Each call builds its own formatter, so SimpleDateFormat, which is not thread-safe, is
		// never shared. A line holds the date, then " | sku" and " | msg" when they are given.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE dd.MM.yyyy HH:mm:ss.SSS zzz");
		String date = sdf.format(new Date());
		if (sku!=null) 
			date+=" | "+sku;
		if (msg!=null)
			date+=" | "+msg;
			
		File f = FileUtils.getPurchasesFile();
		try {
			// Opened in append mode, so each call adds one line. PrintWriter does not throw on
			// write errors; only a failure to open the file reaches the catch.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
		    out.println(date);
		    out.close();
		} catch (IOException e) {
		    Log.v("smma", "PC could not log! What the wreck does work here anyway??");
		}
	}
	
	/**
	 * Prints the inventory on logcat and creates a missing license for the full version
	 */
	public void printInventory() {
		if (this.purchases==null) {
			Log.v("smma", "PC.printInventory: purchases==null!");
			return;
		}
		synchronized (this.purchases) {
			if (this.purchases.size() > 0) {
				for (Purchase purchase : this.purchases) {

				boolean isPurchased = purchase.getPurchaseState() == 1;	// purchased
					Log.v("smma","PC.printInventory: sku: " + purchase.getSkus().get(0) + " purchased:" + isPurchased);

					// A purchased full version with no valid local license gets a license created
					// from its order id.
					if (
						purchase.getSkus().get(0).equalsIgnoreCase("com.ralsaria.lgl.bwm.full_a")
						&& isPurchased
						&& !LicenseManager.getInstance().hasValidLicense()) {

						Log.v("bwma","PC: Has license from store, but no license in app");
						String token = purchase.getOrderId();

						// Create License File
						LicenseManager.getInstance().createLicense(token, true);
					}

				}
			}
			else {
				Log.v("smma", "PC: no entry in inventory!");
			}
		}
    }
	
	/**
	 * Queries the sku-details of the full version, stores them
	 * and takes the price of the full version from them.
	 */
	public void querySkuDetails() {
		// Only the full version's details are requested, so skuDetails, and with it
		// launchPurchaseFlow, can only offer that product.
		List<String> skuList = new ArrayList<String>();
		skuList.add("com.ralsaria.lgl.bwm.full_a");

		SkuDetailsParams.Builder params =
				SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType("inapp");
		this.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

				// A null list leaves the earlier details and price unchanged; the response code is
				// not checked.
				if (skuDetailsList != null) {
					Log.v("bwma", "PC.sku details received:" + skuDetailsList.toString());
					PurchaseController.this.skuDetails = skuDetailsList;

					for (SkuDetails sd : skuDetailsList) {
						if (sd.getSku().equals("com.ralsaria.lgl.bwm.full_a") &&
								sd.getPrice() != null) {
							PurchaseController.this.price = sd.getPrice();
						}
					}
				}
			}
		});
	}
	
	public void setupBillingClient(Activity a) {
		// Once connected, later calls only log the name of the activity that did the setup.
		if (this.billingReady) {
			Log.v("smma", "PC: can't setup: Already setup by:"+this.setupActivity.getLocalClassName());
			return;
		}
		if (this.activity!=null&&this.activity.equals(a)) {
			return;
		}
		this.activity=null;
		this.setupActivity = a;
		// Pending purchases are enabled, so purchases can be in a pending state;
		// onPurchasesUpdated skips them until they are purchased.
		this.billingClient = BillingClient.newBuilder(a)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		BillingClient client = this.billingClient;
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				// After a disconnect billingReady is false, so refreshPurchases does nothing and a
				// new setupBillingClient call can connect again.
				PurchaseController.this.connecting = false;
				billingReady = false;
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.v("bwma", "We are connected to the billing client");
				if (billingResult.getResponseCode() == 0) {
					billingReady = true;
					// Purchases are loaded before the details are requested; both need the client
					// and the ready flag set just above.
					refreshPurchases();
					querySkuDetails();
				} else {
					billingReady = false;
				}
			}
		});
	}

	public void refreshPurchases() {
		// Without a connected client the current list stays as it is, possibly null.
		if(!this.billingReady)
			return;

		// queryPurchases returns synchronously, so purchases is replaced before printInventory
		// reads it.
		this.purchases = this.billingClient.queryPurchases("inapp").getPurchasesList();
		printInventory();
	}

	/**
	 * Save purchases locally to file.
	 * 
	 * @param a Activity
	 */
	public void saveLocalPurchases(Activity a) throws IOException, CipherUtil.CipherException {
		this.logPurchase("saveLocalPurchase assert ok ", null);
		
		PurchaseFile pcf = new PurchaseFile();
		
		this.logPurchase("saveLocalPurchase pcf got ", null);
		
		// Merges the file and memory by keeping the larger count for each product, then writes the
		// merged map back. A file count of 3 and a memory count of 1 give 3; 2 and 5 keep 5.
		// localPurchases must not be null.
		try {
			pcf.load();
			this.logPurchase("saveLocalPurchase pcf loaded ", null);
			HashMap<String, Integer> p = pcf.getPurchases();
			if (p!=null) {
				this.logPurchase("saveLocalPurchase pcf purchases not null ", null);
				Set<String> ks = p.keySet();
				
				for (String sku:ks) {

					this.logPurchase("saveLocalPurchase loop sku:  "+ sku, null);
					
					int count = p.get(sku);

					Integer localCount=this.localPurchases.get(sku);

					if (localCount==null ||
						localCount<count) {
						this.localPurchases.put(sku, count);
						this.logPurchase("saveLocalPurchase put done ", null);
					}
				}
			}
			else {
				if (Main.DEBUG) {
					this.logPurchase("PC.saveLocalPurchasesToFile pcf purchases empty", null);
				}
			}

			this.logPurchase("saveLocalPurchase before set  ", null);
			pcf.setPurchases(this.localPurchases);
			this.logPurchase("saveLocalPurchase set done ", null);
			pcf.save();
			this.logPurchase("saveLocalPurchase save done ", null);
		} catch (FileNotFoundException e) {
			Log.v("smma", "PC.saveLocalPurchasesToFile FileNotFound:"+e.getMessage()+" ...thus we create a new one!");
			this.logPurchase("PC.saveLocalPurchasesToFile FileNotFound:"+e.getMessage(), null);
			pcf.setPurchases(this.localPurchases);
			pcf.save();
		}
	}
}
