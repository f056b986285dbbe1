/*
 * Base activity that shows a banner ad until the user owns a one-time premium upgrade, and sells
 * that upgrade through Play Billing. initInApp must be called with the preferences that cache the
 * premium flag. It starts the ads from that cached flag, connects billing, and on connection
 * checks owned purchases and loads the product details the purchase needs. Purchase queries,
 * completed purchases and each onResume set isPRO, save it and call updatePro. updatePro then
 * shows or removes the banner on the UI thread. The banner sits in the adViewLayout container, and
 * a separator view is shown and hidden with it.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/**
 * Also receives the results of the purchase screen, because initInApp registers it as the listener
 * on the billing client.
 */
public class InAppAdActivity extends ScreenOnActivity implements PurchasesUpdatedListener {

    public interface OnPurchaseStatusChanged {
        void onPurchaseStatusChanged();
    }

    Context context = this;

    static final String ADMOB_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    LinearLayout mAdViewContainer;
    AdView mAdView = null;
    AdRequest adRequest = null;
    AdSize mAdSize;
    /**
     * Pixel height of the current banner: set when the AdView is created and reset to 0 by
     * destroyAd.
     */
    int mAdHeight = 0;

    /**
     * Premium flag shared by the billing callbacks and the ad code. updatePro reloads it from
     * preferences, purchase results overwrite it, and test-device detection sets it in memory.
     */
    boolean isPRO = false;

    private BillingClient mBillingClient;
    private ProductDetails mProductDetails;
    /**
     * Set only when the billing connection reports OK. Until then checkIfPremium returns at once
     * and upgradePremium shows its failure toast.
     */
    private boolean isBillingOK = false;


    private static final String IS_PRO_KEY = "IS_PRO";
    private static final String SKU_PREMIUM = "premium_upgrade";

    private SharedPreferences sharedPreferences;

    private OnPurchaseStatusChanged onPurchaseStatusChanged = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the layout is inflated, since it looks up the ad container. It must also run
     * before any call to updatePro, which reads the preferences stored here. Ads start from the
     * cached flag straight away, and the billing answer may change them later.
     */
    public void initInApp(SharedPreferences sharedPreferences, OnPurchaseStatusChanged callback) {

        this.onPurchaseStatusChanged = callback;
        this.sharedPreferences = sharedPreferences;

        MobileAds.initialize(this);

        mAdViewContainer = findViewById(R.id.adViewLayout);

        updatePro();

        // in-app billing
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any setup code other than OK leaves isBillingOK false, so purchases stay
                // unavailable and the onResume checks return early.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    isBillingOK = true;
                    // The purchase query answers asynchronously, so the isPRO test just below
                    // still sees the cached preference value, not the query's result.
                    checkIfPremium();

                    // load some info necessary for calling in-app
                    if (!isPRO) loadInAppItemDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // default keep screen ON functionality
        initKeepScreenOn();

    }

    /**
     * Asks for details of the single premium in-app product. upgradePremium needs mProductDetails,
     * so a purchase cannot start until this answers OK.
     */
    private void loadInAppItemDetails() {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU_PREMIUM)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(
                            BillingResult billingResult,
                            List<ProductDetails> productDetailsList) {

                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // The first entry is kept only if it is the premium product. An empty
                            // or mismatched list leaves mProductDetails as it was, which starts as
                            // null.
                            if (productDetailsList != null && !productDetailsList.isEmpty()
                                    && productDetailsList.get(0).getProductId().equals(SKU_PREMIUM)) {
                                mProductDetails = productDetailsList.get(0);

                                // The displayed price is read from the one-time offer, matching
                                // the INAPP type used in the query.
                                mPremiumPrice = mProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            }
                        }
                    }
                });
    }



    /**
     * Re-reads the flag from preferences, so any caller that changes isPRO must save it first or
     * the change is overwritten. runOnUiThread lets this be called from any thread.
     */
    public void updatePro() {
        this.isPRO = sharedPreferences.getBoolean(IS_PRO_KEY, false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // inappads
                if (!isPRO) {
                    showAd();
                } else {
                    destroyAd();
                }
            }
        });

    }

    private String mPremiumPrice;

    private void checkIfPremium() {

        // Before billing setup succeeds this returns without querying, including for the onResume
        // call during startup.
        if (!isBillingOK) return;

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        mBillingClient.queryPurchasesAsync(
                queryPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            // The flag is cleared first, so premium turns off whenever the
                            // response holds no premium entry in the PURCHASED state; pending
                            // entries do not count.
                            isPRO = false;
                            if (purchases != null && !purchases.isEmpty()) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getProducts().contains(SKU_PREMIUM)
                                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        isPRO = true;
                                        acknowledgePurchase(purchase);
                                        break;
                                    }
                                }
                            }
                            // apply writes to disk in the background but updates the in-memory
                            // values at once, so updatePro right after reads the new flag.
                            sharedPreferences.edit().putBoolean(IS_PRO_KEY, isPRO).apply();
                            updatePro();
                        }
                    }
                });
    }

    /**
     * Only a PURCHASED purchase that is not yet acknowledged is sent. The listener does not
     * inspect the result, and exceptions are caught and dropped.
     */
    private void acknowledgePurchase(Purchase purchase) {
        try {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    AcknowledgePurchaseResponseListener listener = billingResult -> {
                    };
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the system setting holds "true" in any letter case. A missing setting
     * gives null, which Boolean.valueOf turns into false.
     */
    boolean isTestDevice() {
        String testLab = Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return Boolean.valueOf(testLab);
    }

    /**
     * Creates the AdView once and reuses it. The request is built at most once, and each call asks
     * for a fresh ad load.
     */
    void showAd() {
        Log.i("AdDebug","In showAd");

        // On a device where that setting is true, the session counts as premium in memory only, so
        // no banner is shown and nothing is saved.
        if (isTestDevice()) isPRO = true;

        if (isPRO) {
            destroyAd();
            return;
        }

        if (mAdView == null) {
            mAdView = new AdView(this);
            mAdSize = getAdSize();
            mAdView.setAdSize(mAdSize);
            mAdView.setAdUnitId(ADMOB_AD_UNIT_ID);
            // The container is emptied so it holds only this banner. Its height is set to the
            // banner height, while its width stays as it is because resizeView ignores 0.
            mAdViewContainer.removeAllViews();
            mAdViewContainer.addView(mAdView);
            mAdHeight = mAdSize.getHeightInPixels(this);
            resizeView(mAdViewContainer, 0, mAdHeight);
        }

        if (adRequest == null) adRequest = new AdRequest.Builder().build();

        showView(R.id.adViewLayout);
        showView(R.id.separator);

        mAdView.loadAd(adRequest);
    }

    /**
     * The adaptive banner width is in dp. For a screen 1080 pixels wide at density 2.625, 1080 /
     * 2.625 = 411.4, which is truncated to 411.
     */
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, adWidth);

    }

    /**
     * Recomputes the size instead of reading mAdHeight, so it gives the height a banner would take
     * even before one exists. Premium users get 0.
     */
    public int getAdHeight() {
        if (isPRO) return 0;
        else {
            AdSize adSize = getAdSize();
            return adSize.getHeightInPixels(this);
        }
    }

    private boolean isLandscape() {
        int screenOrientation = getResources().getConfiguration().orientation;
        return (screenOrientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    // onPause() of the Activity. In case of multiple activities, override for each one
    @Override
    protected void onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes. mAdView is
        // null when no banner exists, as for premium users.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    // onResume() of the Activity. In case of multiple activities, override for each one
    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();

        // Rechecks ownership on every resume so that a changed purchase state updates the ads.
        // This is skipped until billing is connected.
        checkIfPremium();
    }

    // Remove the banner and hide its container
    void destroyAd() {
        // The finally block drops the view reference and hides both the container and the
        // separator even if destroy or removal throws, for example when the container was never
        // found.
        mAdHeight = 0;
        try {
            if (mAdView != null) {
                mAdView.destroy();
            }
            mAdViewContainer.removeAllViews();
        } catch (Exception ignored) {
        } finally {
            mAdView = null;

            hideView(R.id.adViewLayout);
            hideView(R.id.separator);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroyAd handles a missing banner, so this also works when none was ever created.
        destroyAd();
    }

    // Resize the view; non-positive dimensions are left unchanged
    void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (width > 0) layoutParams.width = width;
        if (height > 0) layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }

    // Hide the view with the given id
    void hideView(int id) {
        // findViewById returns null for an absent view; the resulting exception is caught, so
        // hiding an absent view does nothing.
        try {
            findViewById(id).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    // Show the view with the given id
    void showView(int id) {
        // As in hideView, an absent view makes this a no-op.
        try {
            findViewById(id).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is not used.
     */
    public void imgRemoveAdsClicked(View view) {
        upgradePremium();
    }

    public void upgradePremium() {
        // Needs both a live billing connection and loaded product details. If either is missing,
        // the launch result is not OK, or building the parameters throws, the user sees the
        // failure toast.
        if (isBillingOK && mProductDetails != null) {
            try {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(mProductDetails)
                        .build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                BillingResult responseCode  = mBillingClient.launchBillingFlow(this, billingFlowParams);

                // OK only means the purchase screen opened; the outcome arrives later in
                // onPurchasesUpdated.
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) return;
            } catch (Exception ex) {
            }
        }
        say("Unable to initiate purchase.");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Only an OK result with a list is examined. An OK result without a PURCHASED premium
        // entry ends with no message, a user cancel is ignored, and every other code shows a
        // toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(SKU_PREMIUM)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    isPRO = true;
                    acknowledgePurchase(purchase);
                    // commit writes synchronously, unlike the apply in checkIfPremium, so the flag
                    // is stored before updatePro reads it back.
                    sharedPreferences.edit().putBoolean(IS_PRO_KEY, isPRO).commit();
                    say("Upgraded to Pro!");
                    updatePro();
                    // Stops at the first matching purchase, so any further entries in the list are
                    // not acknowledged here.
                    return;
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            say("Unable to complete Purchase.");
        }
    }

    private void say(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
