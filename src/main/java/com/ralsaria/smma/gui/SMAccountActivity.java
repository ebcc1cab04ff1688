/*
 * Shows the subscription screen: current license status, a purchase button, product-key
 * activation, and linking the device to an account by name and password. The activity registers
 * itself as LicenseManager's account activity in onCreate and onResume, and unregisters in onStop
 * and onDestroy, so LicenseManager holds it only while it is visible. The public callbacks
 * refresh, showMessageDialog, showProgress and hideProgress post their UI work through
 * runOnUiThread, so they may be called from a background thread. The message dialog and the
 * create-account prompt share the dialogShowing flag, so at most one of them is open at a time.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.resources.AssetController;
import app.util.LicenseManager;
import app.util.PurchaseController;

public class SMAccountActivity extends Activity implements LicenseManager.AccountActivity {

    /**
     * Built in onCreate. Its id fields locate the status text, inputs and buttons, so findViewById
     * on those ids works only after this view is added.
     */
    SubscriptionView formView = null;
    /**
     * LicenseManager singleton that supplies the expiration date, license name and owner shown in
     * the form.
     */
    LicenseManager account = null;

    /**
     * Title, message and context are stored in fields for the dialog code to read, and each new
     * dialog overwrites them.
     */
    private String dialogTitle;
    private String dialogMessage;
    private Activity dialogActivity;
    /**
     * Set while either dialog is open and cleared by any of their buttons or by cancelling.
     */
    private boolean dialogShowing = false;
    /**
     * Set the first time the create-account prompt opens and never cleared in this class, so the
     * prompt appears at most once per activity instance.
     */
    private boolean loginDialogShown = false;

    /**
     * Must run on the UI thread after formView is added. With no expiration date the status shows
     * the "NoSubscription" text. Only when both license name and owner are non-empty is the
     * account field filled with the name and the password field cleared; otherwise whatever the
     * user typed is kept.
     */
    private void refreshFields()
    {
        TextView statusText = (TextView)findViewById(formView.statusId);
        if( account.getExpirationDate() != null) {
            statusText.setText(account.getExpirationDateText());
        }else{
            statusText.setText(AssetController.getInstance().getString("NoSubscription"));
        }

        String licenseName = account.getLicenseName();
        String licenseOwner = account.getLicenseOwner();
        if( licenseName != null && licenseName.length() > 0 &&
            licenseOwner != null && licenseOwner.length() > 0) {
            ((EditText)findViewById(formView.accountInputId)).setText(licenseName);
            ((EditText)findViewById(formView.passwordInputId)).setText("");
        }
    }


    /**
     * Runs on the UI thread. After refreshing, an account that has an expiration date but a
     * missing name or owner gets the create-account prompt, which here does not finish the
     * activity afterwards.
     */
    public void refresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                SMAccountActivity.this.refreshFields();

                String licenseName = SMAccountActivity.this.account.getLicenseName();
                String licenseOwner = SMAccountActivity.this.account.getLicenseOwner();
                if( (licenseName == null || licenseName.length() == 0 ||
                     licenseOwner == null || licenseOwner.length() == 0 ) &&
                    SMAccountActivity.this.account.getExpirationDate() != null ) {
                    SMAccountActivity.this.showCreateAccountDialog(false);
                }
            }
        });
    }

    /**
     * Only one message dialog at a time. A call made while one is showing is dropped, not queued.
     * The flag is cleared by the OK button, or when the dialog is cancelled (back key, outside touch).
     */
    public void showMessageDialog( String title, String message ) {
        // A call is dropped rather than stacked while this dialog or the create-account prompt is
        // open.
        if( this.dialogShowing ) return;
        this.dialogShowing = true;
        this.dialogTitle = title;
        this.dialogMessage = message;
        this.dialogActivity = this;
        runOnUiThread( new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(dialogActivity).create();
                dialog.setTitle(SMAccountActivity.this.dialogTitle);
                dialog.setMessage(SMAccountActivity.this.dialogMessage);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SMAccountActivity.this.dialogShowing = false;
                    }
                } );
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        SMAccountActivity.this.dialogShowing = false;
                    }
                } );
                dialog.show();
            }
        });
    }

    /**
     * Must be called on the UI thread, since it builds and shows the dialog directly. With
     * finishAfter true, as from onBackPressed, both buttons finish the activity, and a blocked
     * prompt finishes it at once. Cancelling with the back key only closes the dialog, so a second
     * back press finds loginDialogShown set and finishes.
     */
    public void showCreateAccountDialog( boolean finishAfter ) {
        if( this.dialogShowing || this.loginDialogShown ) {
            if( finishAfter ) finish();
            return;
        }
        this.dialogTitle = "BW Map-Account";
        this.dialogMessage = AssetController.getInstance().getString("createlogin");
        this.dialogActivity = this;
        this.dialogShowing = true;
        this.loginDialogShown = true;
        AlertDialog dialog = new AlertDialog.Builder(this.dialogActivity).create();
        dialog.setTitle(this.dialogTitle);
        dialog.setMessage(this.dialogMessage);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, AssetController.getInstance().getString("createnow"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which){
                // Opens the account-creation page in a browser, then releases the dialog flag.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.example"));
                SMAccountActivity.this.startActivity(intent);
                SMAccountActivity.this.dialogShowing = false;
                if( finishAfter ) finish();
            }
        } );
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, AssetController.getInstance().getString("later"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which){
                SMAccountActivity.this.dialogShowing = false;
                if( finishAfter ) finish();
            }
        } );
        // Cancelling clears the flag but does not finish, even when finishAfter is true.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di){
                SMAccountActivity.this.dialogShowing = false;
            }
        } );
        dialog.show();

    }

    private ProgressDialog progressDialog;
    /**
     * Each call creates a new non-cancelable spinner and stores it in progressDialog, so
     * hideProgress dismisses only the most recent one.
     */
    public void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                SMAccountActivity.this.progressDialog = new ProgressDialog(SMAccountActivity.this);
                SMAccountActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                SMAccountActivity.this.progressDialog.setMessage( AssetController.getInstance().getString("SMLogin") + "..." );
                SMAccountActivity.this.progressDialog.setCancelable(false);
                SMAccountActivity.this.progressDialog.show();

            }
        });
    }
    /**
     * Dismisses the dialog created by the latest showProgress call.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                SMAccountActivity.this.progressDialog.dismiss();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result codes of 10 or more are passed to this activity's caller and the activity closes,
        // so a result set deep in a chain of screens unwinds every level. Lower codes are ignored.
        if( resultCode >= 10 ) {
            setResult(resultCode, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        // Uses the same test as refresh. An expiration date with a missing name or owner shows the
        // create-account prompt, which then finishes the activity; otherwise back just finishes.
        String licenseName = account.getLicenseName();
        String licenseOwner = account.getLicenseOwner();
        if( (licenseName == null || licenseName.length() == 0 ||
                licenseOwner == null || licenseOwner.length() == 0 ) &&
                account.getExpirationDate() != null ) {
            showCreateAccountDialog( true );
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialized before any getString call below.
        AssetController assets = AssetController.initialize(this);

        this.setTitle( assets.getString("com.ralsaria.swisstopo.swisstopoaboa") );

        this.account = LicenseManager.getInstance();
        // Registers this activity so LicenseManager callbacks can reach it. onResume registers it
        // again after onStop has cleared it.
        this.account.setAccountActivity(this);

        PurchaseController purchaser = PurchaseController.getInstance();
        // The billing client is set up with this activity as context before the buy button exists.
        purchaser.setupBillingClient(this);


        // Keeps the keyboard hidden when the screen opens, even though the form has text inputs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ScrollView scrollView = new ScrollView(this);

        // Color value 0 is fully transparent.
        scrollView.setBackgroundColor(0);

        FrameLayout.LayoutParams scrLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        scrollView.setLayoutParams(scrLp);
        scrollView.setFocusable(true);

        setContentView(scrollView);

        // Added before any findViewById below, because those lookups search the content view.
        formView = new SubscriptionView(this);
        scrollView.addView(formView);

        Button buyButton = (Button)findViewById(formView.buyButtonId);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the purchase of the full product, passing this activity.
                PurchaseController.getInstance().purchase( "com.ralsaria.lgl.bwm.full_a", SMAccountActivity.this);
            }
        });

        Button activateButton = (Button)findViewById(formView.keyActivateButtonId);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed key is handed to LicenseManager as is, so an empty key is still passed
                // on.
                EditText inputField = (EditText)findViewById(formView.keyInputId);
                String productKey = inputField.getText().toString();
                if( productKey == null ) {
                    Log.v("smma", "SMAA productKey not available. abort.");
                    return;
                }
                LicenseManager licenseManager = LicenseManager.getInstance();
                licenseManager.startActivation(productKey);
            }
        });

        Button linkButton = (Button)findViewById(formView.accountActivateButtonId);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and password go to startAddDevice exactly as typed.
                EditText nameInput = (EditText)findViewById(formView.accountInputId);
                String username = nameInput.getText().toString();
                String password = ((EditText)findViewById(formView.passwordInputId)).getText().toString();
                if( username == null || password == null) {
                    // the password itself is never written to the log
                    Log.v("smma", "SMAA username or password not available. abort. u:"+username+
                            " p:"+(password == null ? "null" : "<hidden>"));
                    return;
                }
                LicenseManager licenseManager = LicenseManager.getInstance();
                licenseManager.startAddDevice(username,password);
            }
        });
        // Fills the status and account fields once the views exist.
        this.refreshFields();


    }

    @Override
    protected void onDestroy() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // Clears the registration so LicenseManager holds no reference to a destroyed activity.
        licenseManager.setAccountActivity( null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // Registers again, since onStop cleared it, and refreshes the fields from the current
        // license state.
        licenseManager.setAccountActivity( this );
        this.refreshFields();
        super.onResume();
    }

    @Override
    protected void onStop() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // No account activity is registered while stopped; onResume registers it again.
        licenseManager.setAccountActivity( null);
        super.onStop();
    }
}
