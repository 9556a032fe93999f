/*
 * Runs the game's market calls (jMarketRegisterProduct, jMarketInit, jMarketPurchase,
 * jMarketConsume) against StoreBillingService and checks the nSetMarketBusy and
 * nSetProductQuantity calls the engine receives. Each test starts a new game and gives
 * MarketGoogle the public key of KEYS, so only purchases signed with KEYS' private key may be
 * credited. The cases are: an unpaid buy, a device with no billing service, a paid buy that is
 * credited, consumed and then replayed, a buy result that arrives after its connection closed, and
 * a purchase signed with another key.
 */
package com.sylarix.barnyarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubs.billing.StoreBillingService;
import stubs.engine.Engine;

/** Job 7: purchases, as the engine drives them, against the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Two separate 2048-bit RSA pairs. MarketGoogle gets the public half of KEYS, while OTHER_KEYS
     * signs purchases that must fail verification.
     */
    private static final KeyPair KEYS = keyPair(), OTHER_KEYS = keyPair();
    private static final String BUSY = "nSetMarketBusy(true)", IDLE = "nSetMarketBusy(false)";

    private GameRun run;
    /**
     * Number of engine calls already read, so each market() call returns only the newer ones.
     */
    private int seen;

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void start() throws Exception {
        run = GameRun.start();
        // Base64 of the X.509 encoding of the public key, the form IabHelper.verifyPurchase
        // decodes.
        MarketGoogle.SetKey(Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded()));
    }

    /** The market calls the engine got since the last look, after the next frame. */
    private List<String> market() {
        run.frames(1);
        List<String> calls = Engine.calls(), out = new ArrayList<String>();
        for (String call : calls.subList(seen, calls.size())) {
            if (call.startsWith("nSetMarketBusy") || call.startsWith("nSetProductQuantity"))
                out.add(call);
        }
        seen = calls.size();
        return out;
    }

    private void registerAndInit(String sku) {
        GameGLSurfaceView.jMarketRegisterProduct(sku);
        GameGLSurfaceView.jMarketInit();
        // An init reports idle, busy, the sku's quantity, then idle; a quantity of 0 means nothing
        // is owned yet.
        assertEquals(Arrays.asList(IDLE, BUSY, "nSetProductQuantity(" + sku + ", 0)", IDLE), market());
    }

    private void purchase(String sku) {
        assertTrue(GameGLSurfaceView.jMarketPurchase(sku));
        // Only idle, then busy: the quantity follows once the buy screen returns.
        assertEquals(Arrays.asList(IDLE, BUSY), market());
    }

    @Test
    public void unpaidStoreOwnsNothingAndSellsNothing() throws Exception {
        StoreBillingService store = StoreBillingService.bind();
        registerAndInit("coins");

        purchase("coins");
        // The store was never marked paid, so finishing the buy credits nothing and the quantity
        // stays 0.
        store.finishBuy(run.activity);
        assertEquals(Arrays.asList("nSetProductQuantity(coins, 0)", IDLE), market());
    }

    @Test
    public void withoutBillingServiceOnlyPurchaseShowsUnavailable() {
        GameGLSurfaceView.jMarketRegisterProduct("gems");
        GameGLSurfaceView.jMarketInit();
        // No binding was made, so init only toggles busy and shows no dialog; the dialog waits for
        // a purchase.
        assertEquals(Arrays.asList(IDLE, BUSY, IDLE), market());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertTrue(GameGLSurfaceView.jMarketPurchase("gems"));
        assertEquals(Arrays.asList(IDLE, BUSY, IDLE), market());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Billing service unavailable on device. Please check your Google Play settings.",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void paidPurchaseIsCreditedConsumedAndNotReplayed() throws Exception {
        StoreBillingService store = StoreBillingService.bind();
        store.setPaid(KEYS.getPrivate());
        registerAndInit("sword");

        purchase("sword");
        // The returned result intent is kept so it can be replayed after the consume.
        Intent paid = store.finishBuy(run.activity);
        assertEquals(Arrays.asList("nSetProductQuantity(sword, 1)", IDLE), market());

        assertTrue(GameGLSurfaceView.jMarketConsume("sword"));
        // Consuming returns the quantity to 0 in a full busy/idle cycle.
        assertEquals(Arrays.asList(IDLE, BUSY, "nSetProductQuantity(sword, 0)", IDLE), market());

        // The old, well-signed purchase answers a new flow: its payload is not this flow's.
        purchase("sword");
        // The replay uses the new flow's own request code so it is not ignored as foreign, yet the
        // quantity must stay 0.
        shadowOf(run.activity).callOnActivityResult(shadowOf(run.activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, paid);
        assertEquals(Arrays.asList("nSetProductQuantity(sword, 0)", IDLE), market());
    }

    @Test
    public void buyScreenResultWithoutConnectionShowsAtTheNextInit() throws Exception {
        StoreBillingService store = StoreBillingService.bind();
        store.setPaid(KEYS.getPrivate());
        registerAndInit("hat");
        purchase("hat");

        // MarketInit closes the connection while the buy screen is open; its result comes after.
        GameGLSurfaceView.jMarketInit();
        // This init's calls are read and dropped.
        market();
        // The buy result arrives after init closed the connection, so nothing is credited at this
        // point.
        store.finishBuy(run.activity);
        GameGLSurfaceView.jMarketInit();
        // The next init lists the purchase as owned and reports quantity 1.
        assertEquals(Arrays.asList(IDLE, BUSY, "nSetProductQuantity(hat, 1)", IDLE), market());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNotCredited() throws Exception {
        StoreBillingService store = StoreBillingService.bind();
        store.setPaid(OTHER_KEYS.getPrivate());
        registerAndInit("shield");

        purchase("shield");
        store.finishBuy(run.activity);
        // Signed with OTHER_KEYS, the purchase fails verification and is not credited.
        assertEquals(Arrays.asList("nSetProductQuantity(shield, 0)", IDLE), market());

        // The store now lists it as owned, but its signature does not hold.
        registerAndInit("shield");
    }
}
