package pl.brarizo.dev.eist.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the store's "purchases updated" broadcast and has the game query its purchases again. */
public class BillingInventory extends BroadcastReceiver {

    public interface GameEventListener {
        void queryPurchases();
    }

    private final GameEventListener listener;

    public BillingInventory(GameEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.queryPurchases();
    }
}
