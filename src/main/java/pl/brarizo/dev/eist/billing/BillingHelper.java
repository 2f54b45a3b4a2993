/*
 * Binds to the store's billing service and talks to it with raw Binder transactions, each built by
 * call() from a fixed header and the call's own strings. Setup must have connected before anything
 * else works, since call() throws RemoteException while service is null. Inventory queries and
 * purchases share one operation slot, taken by startOperation and freed by endOperation, so a
 * second one throws QueryInventoryException until the first ends. A purchase keeps its listener
 * and request code until handleActivityResult gets the purchase screen's answer, and dispose
 * unbinds and drops that listener.
 */
package pl.brarizo.dev.eist.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service, a bound service: every call sends the API
 * version, the package name and the item type, then its own arguments, and gets back a Bundle
 * whose RESPONSE_CODE is 0 on success. A purchase opens the store's purchase screen, whose
 * answer comes back through the activity's onActivityResult and handleActivityResult.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryFinished(BillingResult result, BillingInventoryResult inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when another billing operation is still running. */
    public static class QueryInventoryException extends Exception {
        QueryInventoryException(String message) {
            super(message);
        }
    }

    /**
     * The action and package the service is bound through; DESCRIPTOR is the interface token every
     * transaction writes first, and it must match what the service expects.
     */
    public static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Binder transaction codes handed to transact() to pick the service method.
     */
    public static final int IS_BILLING_SUPPORTED = 1;
    public static final int GET_BUY_INTENT = 3;
    public static final int GET_PURCHASES = 4;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ERROR = 6;
    /**
     * Written into every transaction right after the interface token, followed by the package name
     * and ITEM_TYPE.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE = "inapp";

    private final Context context;
    /**
     * The query thread posts its result through this handler, so query listeners run on the main
     * looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServiceConnection connection;
    /**
     * Set in onServiceConnected, and null before that, after a disconnect and after dispose.
     */
    private IBinder service;
    private boolean debugLogging;
    /**
     * Name of the running operation, or null when none is running; it also goes into the exception
     * message of a refused one.
     */
    private String asyncOperation;
    private int purchaseRequestCode;
    /**
     * Non-null only while a purchase screen is open and its answer is still awaited.
     */
    private PurchaseFinishedListener purchaseListener;

    /** The public key would check the store's signatures on purchases; it is not part of this source. */
    public BillingHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, and the same one is used to bind and to unbind.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = binder;
                // A null binder reports BILLING_UNAVAILABLE, a failed call ERROR, and a Bundle
                // without RESPONSE_CODE also ERROR through getInt's default.
                int response = BILLING_UNAVAILABLE;
                if (binder != null) {
                    try {
                        response = call(IS_BILLING_SUPPORTED).getInt(RESPONSE_CODE, ERROR);
                    } catch (RemoteException e) {
                        response = ERROR;
                    }
                }
                log("setup: response " + response);
                listener.onSetupFinished(new BillingResult(response, "Billing setup"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, every call fails in call() with RemoteException until the service
                // connects again.
                service = null;
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(STORE_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection keeps dispose from unbinding a connection that was never
            // bound; here the listener gets its result at once instead of through
            // onServiceConnected.
            connection = null;
            listener.onSetupFinished(new BillingResult(BILLING_UNAVAILABLE, "No billing service"));
        }
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) throws QueryInventoryException {
        // Throws before the thread is created, so a refused query starts no work and leaves the
        // running operation's slot untouched.
        startOperation("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingInventoryResult inventory = new BillingInventoryResult();
                BillingResult result;
                try {
                    // A null Bundle throws NullPointerException on getInt below and ends as ERROR
                    // through the RuntimeException branch.
                    Bundle owned = call(GET_PURCHASES);
                    int response = owned.getInt(RESPONSE_CODE, ERROR);
                    result = new BillingResult(response, "Inventory query");
                    ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                    // A failed response or a missing list leaves the inventory empty, while the
                    // result still carries the response code.
                    if (response == OK && purchases != null) {
                        for (String purchase : purchases) inventory.addPurchase(new Purchase(purchase));
                    }
                } catch (RemoteException | JSONException | RuntimeException e) {
                    // One unparsable purchase makes the whole result ERROR, but purchases parsed
                    // before it stay in the inventory the listener gets.
                    result = new BillingResult(ERROR, "Inventory query: " + e);
                }
                final BillingResult finished = result;
                final BillingInventoryResult finishedInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is freed before the listener runs, so the listener can start
                        // the next operation itself.
                        endOperation();
                        listener.onQueryFinished(finished, finishedInventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String extraData) throws QueryInventoryException {
        startOperation("launchPurchaseFlow");
        Bundle answer;
        try {
            // The SKU and extraData follow the item type as the call's two extra strings.
            answer = call(GET_BUY_INTENT, sku, extraData);
        } catch (RemoteException | RuntimeException e) {
            // A failed call becomes an ERROR Bundle, so the check below handles both kinds of
            // failure.
            answer = new Bundle();
            answer.putInt(RESPONSE_CODE, ERROR);
        }
        int response = answer.getInt(RESPONSE_CODE, ERROR);
        Intent buyIntent = answer.getParcelable(BUY_INTENT);
        // On failure the slot is freed and the listener is called before this method returns; no
        // listener is kept for later.
        if (response != OK || buyIntent == null) {
            endOperation();
            listener.onPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
            return;
        }
        // On success the slot stays taken until handleActivityResult sees this request code.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /** Takes the answer of the purchase screen; false for any other activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code returns false and leaves the pending purchase and the
        // slot as they are.
        if (purchaseListener == null || requestCode != purchaseRequestCode) return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result for the same request code returns
        // false.
        purchaseListener = null;
        endOperation();
        // A missing RESPONSE_CODE extra counts as OK, while a missing Intent counts as ERROR.
        int response = data == null ? ERROR : data.getIntExtra(RESPONSE_CODE, OK);
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        if (resultCode == Activity.RESULT_OK && response == OK && purchaseData != null) {
            try {
                listener.onPurchaseFinished(new BillingResult(OK, "Purchase"), new Purchase(purchaseData));
                return true;
            } catch (JSONException e) {
                response = ERROR;
            }
        }
        // Examples: RESULT_CANCELED with response OK reports USER_CANCELED (1); a response of 6
        // stays 6; unparsable purchase JSON reports ERROR (6).
        listener.onPurchaseFinished(new BillingResult(response == OK ? USER_CANCELED : response,
                "Purchase not completed"), null);
        return true;
    }

    public void dispose() {
        // With purchaseListener cleared, a purchase answer arriving later makes
        // handleActivityResult return false.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Synchronized because a query's end runs on the main thread while a new operation may start
     * from another thread.
     */
    private synchronized void startOperation(String operation) throws QueryInventoryException {
        if (asyncOperation != null) {
            throw new QueryInventoryException(operation + " while " + asyncOperation + " is running");
        }
        asyncOperation = operation;
    }

    private synchronized void endOperation() {
        asyncOperation = null;
    }

    private Bundle call(int code, String... arguments) throws RemoteException {
        if (service == null) throw new RemoteException("Billing service not connected");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The write order here is the order the service reads its arguments in: token,
            // version, package, type, then the extra strings.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(API_VERSION);
            data.writeString(context.getPackageName());
            data.writeString(ITEM_TYPE);
            for (String argument : arguments) data.writeString(argument);
            // Flags 0 make a two-way call that blocks until the service replies.
            service.transact(code, data, reply, 0);
            // Rethrows, on this side, an exception the service wrote into the reply.
            reply.readException();
            // This class's loader lets the Bundle unparcel values such as the BUY_INTENT Intent.
            return reply.readBundle(BillingHelper.class.getClassLoader());
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            data.recycle();
            reply.recycle();
        }
    }

    private void log(String message) {
        if (debugLogging) Log.d("BillingHelper", message);
    }
}
