// Stand-in for the Play store's in-app billing service, which the game binds to: it answers unpaid.
// Nothing is owned until a test's own call says so, and its purchase screen hands back "not bought".
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class StoreStandIn extends Binder {

    public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int IS_BILLING_SUPPORTED = 1;
    private static final int GET_BUY_INTENT = 3;
    private static final int GET_PURCHASES = 4;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;

    private final Set<String> owned = new CopyOnWriteArraySet<>();

    /** For a test only: the store says from now on that the player owns sku. */
    public void setOwned(String sku) {
        owned.add(sku);
    }

    /** The answer of the purchase screen that a buy intent opens: the result code and its data. */
    public int purchaseResultCode() {
        return Activity.RESULT_CANCELED;
    }

    public Intent purchaseResult() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT && code != GET_PURCHASES) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        String packageName = data.readString();
        String type = data.readString();
        Bundle answer = new Bundle();
        boolean supported = apiVersion >= 3 && "inapp".equals(type);
        if (!supported) {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        } else if (code == GET_BUY_INTENT) {
            String sku = data.readString();
            answer.putInt("RESPONSE_CODE", owned.contains(sku) ? ITEM_ALREADY_OWNED : OK);
            answer.putParcelable("BUY_INTENT", new Intent(PURCHASE_SCREEN).setPackage("com.android.vending")
                    .putExtra("packageName", packageName).putExtra("sku", sku));
        } else if (code == GET_PURCHASES) {
            ArrayList<String> purchases = new ArrayList<>();
            try {
                for (String sku : owned) {
                    purchases.add(new JSONObject().put("productId", sku).put("packageName", packageName)
                            .put("purchaseState", 0).put("developerPayload", "").toString());
                }
            } catch (JSONException e) {
                throw new RemoteException(e.toString());
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        } else {
            answer.putInt("RESPONSE_CODE", OK);
        }
        reply.writeNoException();
        reply.writeBundle(answer);
        return true;
    }
}
