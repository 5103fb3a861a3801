/*
 * Shows the premium upsell screen and sells the "numbs_practice_mode" in-app product through
 * IabHelper. onCreate stores the "origin" extra, which prefixes every analytics event, builds the
 * UI and starts billing setup. The upgrade button builds a payload from the first Google account
 * and launches the purchase flow. Its result comes back through onActivityResult to the helper,
 * which calls mPurchaseFinishedListener. On success that listener writes isPremium to "USER_NUMBS"
 * and shows a non-cancelable dialog that finishes the screen. The decline button and back key stay
 * off for four seconds through canGetBack.
 */
package welbenix.game.numbs.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import welbenix.game.numbs.billing.IabHelper;
import welbenix.game.numbs.billing.IabResult;
import welbenix.game.numbs.billing.Purchase;
import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsPremiumActivity extends Activity implements View.OnClickListener {

    private Context mContext;
    /**
     * Request code given to launchPurchaseFlow; onActivityResult hands every result to the helper,
     * which decides whether it matches this code.
     */
    private static final int RC_REQUEST = 30102;
    /**
     * Created in onCreate and disposed and nulled in onDestroy; the purchase listener checks it
     * for null so callbacks arriving after destruction do nothing.
     */
    private IabHelper mHelper;
    /**
     * May be null, in which case string concatenation turns the event category into
     * "null_premium_interstitial".
     */
    private String origin;
    private AlertDialog accountDialog;
    private AlertDialog premiumDialog;
    /**
     * False until the delayed runnable in initUI runs; onBackPressed reads it.
     */
    private boolean canGetBack = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_improve_premium);
        mContext = this;
        origin = getIntent().getStringExtra("origin");
        initUI();
        initAppBilling();
    }

    @Override public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NumbsUtil.dismissDialog();
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        // A showing premium dialog means the purchase is already stored, so pausing both closes it
        // and finishes the screen instead of returning to the upsell.
        if (premiumDialog != null) {
            premiumDialog.dismiss();
            premiumDialog = null;
            finish();
        }
    }

    private void initUI() {
        Typeface tf_HelveticaRoundedBold = NumbsUtil.getRoundedBoldFont(this);

        /** Use the 720p logo on 720 pixel wide screens **/
        int screenWidth = NumbsUtil.getScreenWidth(this);
        // Only an exact 720-pixel width swaps the logo; 719 or 1080 keep the layout's default
        // image.
        if (screenWidth == 720) {
            ImageView iv_logo_numbs = (ImageView) findViewById(R.id.iv_logo_numbs);
            iv_logo_numbs.setImageResource(R.drawable.ic_logo_numbs_premium_720);
        }

        TextView tv_statistics = (TextView) findViewById(R.id.tv_statistics);
        tv_statistics.setTypeface(tf_HelveticaRoundedBold);
        TextView tv_ranking = (TextView) findViewById(R.id.tv_ranking);
        tv_ranking.setTypeface(tf_HelveticaRoundedBold);
        TextView tv_practice = (TextView) findViewById(R.id.tv_practice);
        tv_practice.setTypeface(tf_HelveticaRoundedBold);
        TextView tv_offline = (TextView) findViewById(R.id.tv_offline);
        tv_offline.setTypeface(tf_HelveticaRoundedBold);
        TextView tv_invites = (TextView) findViewById(R.id.tv_invites);
        tv_invites.setTypeface(tf_HelveticaRoundedBold);
        TextView tv_no_ads = (TextView) findViewById(R.id.tv_no_ads);
        tv_no_ads.setTypeface(tf_HelveticaRoundedBold);
        Button btn_upgrade_premium = (Button) findViewById(R.id.btn_upgrade_premium);
        btn_upgrade_premium.setTypeface(tf_HelveticaRoundedBold);
        btn_upgrade_premium.setOnClickListener(this);
        btn_upgrade_premium.setText(getString(R.string.str_premium_improve));

        // Declared final so the delayed runnable can reach it; the runnable changes its background
        // and enables it.
        final Button btn_no_thanks = (Button) findViewById(R.id.btn_no_thanks);
        btn_no_thanks.setTypeface(tf_HelveticaRoundedBold);
        btn_no_thanks.setOnClickListener(this);

        /** Enable back key and button after 4 seconds **/
        final Handler handler = new Handler();
        // Posted on the main-thread Handler with a 4000 ms delay; until it runs, the decline
        // button and back key do nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btn_no_thanks.setBackgroundResource(R.drawable.basic_button_selector);
                btn_no_thanks.setEnabled(true);
                canGetBack = true;
            }
        }, 4000);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_upgrade_premium:
                // Send analytics click
                EasyTracker.getTracker().sendEvent(origin + "_premium_interstitial", "button_press",
                        "improve_the_version_button", 0L);

                /** add payLoad parameter to purchase method to verify exactly user who  purchased product. **/
                String payLoad = getPayLoad();
                // A null payload means the device has no Google account, so the user is asked to
                // add one and no purchase starts.
                if (payLoad != null) {
                    try {
                        // Any exception thrown while launching the flow is caught and shown as the
                        // generic purchase error, leaving the screen open.
                        mHelper.launchPurchaseFlow(this, "numbs_practice_mode", RC_REQUEST, mPurchaseFinishedListener, payLoad);
                    } catch (Exception e) {
                        // In case something goes wrong... inform the user
                        e.printStackTrace();
                        NumbsUtil.showDialog(mContext, getString(R.string.err_purchase));
                    }
                } else {
                    /** Inform the user that you don't have any Google accounts and needs add a one **/
                    addGoogleAccountDialog();
                }
                break;
            case R.id.btn_no_thanks:
                // Send analytics click
                EasyTracker.getTracker().sendEvent(origin + "_premium_interstitial", "button_press", "no_thanks_button", 0L);

                // Finishes without setting a result, so the caller gets RESULT_CANCELED.
                finish();
                break;
            default:
                break;
        }
    }

    @Override public void onBackPressed() {
        /** Back key is ignored during the first 4 seconds **/
        if (canGetBack) {
            // Before canGetBack is set, the back press is swallowed and the screen stays.
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initAppBilling() {
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        mHelper.enableDebugLogging(true);

        // Setup finishes asynchronously; success does nothing visible, and failure only shows a
        // dialog, so the upgrade button stays clickable.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // The wording of the failure message picks between the billing-support dialog
                    // and the generic setup dialog.
                    if (result.getMessage().contains("Error checking for billing v3 support")) {
                        NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing_support));
                    } else {
                        NumbsUtil.showDialog(mContext, getString(R.string.err_setup_billing));
                    }
                }
            }
        });
    }

    /**
     * Get an unique purchase id for the user for verify the product into Google Play Server.
     * (if user has a Google account, getPayLoad() will not return null and will be used for correct purchase)
     * **/
    private String getPayLoad() {
        String payLoad = null;
        // Only accounts of type "com.google" count; the payload depends on the device having at
        // least one.
        Account[] accounts = ((AccountManager) getSystemService(Context.ACCOUNT_SERVICE)).getAccountsByType("com.google");
        if (accounts.length == 0) {
            // User must add at least one account to purchase the product.
            return payLoad;
        } else {
            /** Use the first account for the transaction. **/
            payLoad = accounts[0].name + "/numbs_practice_mode";
        }

        return payLoad;
    }

    final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Ignores callbacks that arrive after onDestroy has disposed the helper.
            if (mHelper != null) {
                if (result.isFailure()) {
                    // A purchase cancelled by the user shows no error
                    if (! result.getMessage().contains("canceled")) {
                        NumbsUtil.showDialog(mContext, getString(R.string.err_purchase));
                    }
                    return;
                }

                // Only this SKU grants premium; a successful purchase of any other SKU is silently
                // ignored.
                if (purchase.getSku().equals("numbs_practice_mode")) {
                    /** Give the purchase to the user **/
                    SharedPreferences sp = getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor e_sp = sp.edit();
                    e_sp.putBoolean("isPremium", true);
                    // commit() writes synchronously, so the flag is on disk before the success
                    // dialog appears.
                    e_sp.commit();

                    userIsPremiumDialog();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    private void addGoogleAccountDialog() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
        helpBuilder.setTitle(getString(R.string.str_premium_add_gmail_title));
        helpBuilder.setMessage(getString(R.string.str_premium_add_gmail_text));

        // Yes button
        helpBuilder.setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system add-account screen; this activity stays put, and the user must
                // tap upgrade again after returning.
                startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
            }
        });

        // No button
        helpBuilder.setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing but close the dialog
            }
        });

        // Create dialog and show it
        accountDialog = helpBuilder.create();
        // Kept in a field so onPause can dismiss it.
        accountDialog.show();
    }

    private void userIsPremiumDialog() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
        helpBuilder.setTitle(getString(R.string.app_name));
        helpBuilder.setMessage(getString(R.string.str_premium_upgraded));

        helpBuilder.setNeutralButton(getString(R.string.str_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // Create dialog and show it
        premiumDialog = helpBuilder.create();
        // With back and outside touches disabled, the dialog closes only through Accept or
        // onPause, and both finish the screen.
        premiumDialog.setCancelable(false);
        premiumDialog.setCanceledOnTouchOutside(false);
        premiumDialog.show();
    }
}
