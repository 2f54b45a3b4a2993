/*
 * Runs GamePlay through Host with a store service bound for billing, checking how inventory
 * answers, a purchase, the purchases-updated broadcast and an unbindable store decide
 * hasExtraLives and the toasts shown. Inventory answers are delivered from a worker thread, so
 * assertions on them wait through queried().
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.brarizo.dev.eist.billing.BillingHelper;

/** The extra lives purchase through the store stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** Waits for the store's answer to an inventory query, which comes from another thread. */
    private static boolean queried(Host host, java.util.function.BooleanSupplier answered) throws InterruptedException {
        // Checks up to 100 times, 20 ms apart, settling each time so the posted answer gets
        // delivered; an assertFalse therefore waits the full two seconds.
        for (int i = 0; i < 100 && !answered.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.settle();
        }
        return answered.getAsBoolean();
    }

    private static void updated(GamePlay game) {
        // The broadcast whose receiver has the game query its purchases again.
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
    }

    @Test
    public void theStoreAnswersUnpaidSoThereAreNoExtraLives() throws InterruptedException {
        Host host = Host.started(2);
        GamePlay game = host.game;
        assertFalse(queried(host, () -> game.hasExtraLives));
        host.tap(29, 16);
        // The purchase now holds the billing operation slot until the purchase screen is answered,
        // so the query this broadcast starts is refused with the one-at-a-time message.
        host.answer(DialogInterface.BUTTON_POSITIVE);
        updated(game);
        host.settle();
        assertEquals("one operation at a time", game.getString(R.string.billing_another_async),
                ShadowToast.getTextOfLatestToast());
        // Delivers the purchase screen's unpaid answer, which frees the slot and ends in an error
        // toast.
        host.answerStore();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(game.hasExtraLives);
        // Without extra lives, this tap shows the premium message instead of the options.
        host.tap(29, 10);
        assertFalse(game.isOptionsShown);
        assertEquals(game.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedExtraLivesOpenTheStateDialog() throws InterruptedException {
        Host host = new Host(true);
        host.store.setOwned("extra_lives");
        // Written before create so the started game reads the stored sign-in answer, as
        // Host.started does.
        RuntimeEnvironment.getApplication().getSharedPreferences("Eist", 0).edit().putInt("sign_int", 2).commit();
        host.create();
        host.controller.start();
        host.settle();
        GamePlay game = host.game;
        assertTrue(queried(host, () -> game.hasExtraLives));
        host.tap(29, 10);
        assertTrue(game.isOptionsShown);
        host.tap(13, 11);
        assertEquals(game.getString(R.string.state_restoring), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchasesUpdatedBroadcastQueriesAgain() throws InterruptedException {
        Host host = Host.started(2);
        GamePlay game = host.game;
        assertFalse(queried(host, () -> game.hasExtraLives));
        host.store.setOwned("extra_lives");
        updated(game);
        assertTrue(queried(host, () -> game.hasExtraLives));
        host.controller.destroy();
        updated(game);
        // After destroy, the broadcast finds no registered receiver left.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void withoutAStoreBillingIsNotSetUp() {
        // With the action unbindable, bindService returns false and setup fails at once, before
        // any connection.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingHelper.SERVICE_ACTION);
        Host host = Host.started(2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.game.getString(R.string.billing_problem_setting)));
    }
}
