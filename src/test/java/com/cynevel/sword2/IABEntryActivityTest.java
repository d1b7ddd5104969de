/*
 * Robolectric tests for IABEntryActivity's billing, sharing, permission and teardown paths. Each
 * test maps Play's bind intent to a fresh InMemoryBillingService, so IabHelper's real binding
 * reaches it. What the activity sends to Unity is read back from log entries tagged "Unity", and
 * error dialogs are read through ShadowAlertDialog.
 */
package com.cynevel.sword2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InMemoryBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IABEntryActivityTest {
    /**
     * Must equal the action and package of IabHelper's bind intent, or the shadow will not route
     * the bind to the billing service.
     */
    private static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    private static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

    private final Application app = RuntimeEnvironment.getApplication();
    private InMemoryBillingService billing;
    private ActivityController<IABEntryActivity> controller;

    @Before
    public void setUp() {
        // These static fields outlive an activity, so they are reset before each test.
        IABEntryActivity.AllProductIds = new ArrayList<>();
        IABEntryActivity.InventoryList.clear();
        billing = new InMemoryBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private IABEntryActivity start(String publicKey) {
        controller = Robolectric.buildActivity(IABEntryActivity.class).setup();
        IABEntryActivity game = controller.get();
        // The product ids are joined with "#". The idle lets the posted setup callback and the
        // first inventory query run.
        game.initIAB(publicKey, "sword#gem");
        idle();
        return game;
    }

    private void buy(IABEntryActivity game, String sku) throws Exception {
        game.buy(sku);
        // No purchase screen is shown. The service builds the screen's answer, and the test passes
        // it back under 10001, the request code the activity's purchases use.
        Instrumentation.ActivityResult screen = billing.answerPurchaseScreen();
        game.onActivityResult(10001, screen.getResultCode(), screen.getResultData());
        idle();
    }

    private static void idle() {
        // Runs everything posted to the main looper, including the bind callback, IabHelper's
        // queued work and its listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Throws when nothing has been sent to Unity yet.
     */
    private static String lastUnity() {
        List<String> messages = unity();
        return messages.get(messages.size() - 1);
    }

    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private List<String> ownedByService() throws Exception {
        // Asks the service directly, so it shows what the service owns whatever the activity
        // accepted.
        return billing.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void initIabReportsOwnedProductsAndListensForUpdates() throws Exception {
        // A first activity buys gem. A fresh start must then report it from the inventory query
        // and register the PURCHASES_UPDATED receiver.
        billing.payNextPurchase();
        buy(start(billing.getPublicKey()), "gem");

        start(billing.getPublicKey());
        assertEquals("GameRoot.QueryInventoryFinish(gem#)", lastUnity());
        assertTrue(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
        // Pins the package name that the helper sends with every service call.
        assertEquals("com.cynevel.sword2", app.getPackageName());
    }

    @Test
    public void buyPaysOnlyWhenTheScreenEndsPaid() throws Exception {
        IABEntryActivity game = start(billing.getPublicKey());
        game.buy("gem");
        // A foreign request code is ignored. The single Unity message is still the startup
        // inventory report.
        game.onActivityResult(5, 0, null);
        assertEquals(1, unity().size());
        // Without payNextPurchase the screen ends cancelled, so the activity reports code 1 to
        // Unity and in a dialog.
        Instrumentation.ActivityResult screen = billing.answerPurchaseScreen();
        game.onActivityResult(10001, screen.getResultCode(), screen.getResultData());
        assertEquals("GameRoot.BuyFail(User canceled. (response: 1))", lastUnity());
        assertEquals("Error: Error purchasing: IabResult: User canceled. (response: 1)", dialog());

        billing.payNextPurchase();
        buy(game, "gem");
        assertEquals("GameRoot.ExchangePayment(gem#gem)", lastUnity());
        assertEquals("gem", IABEntryActivity.InventoryList.get(0).getSku());
    }

    @Test
    public void consumeProductUsesUpThePurchase() throws Exception {
        IABEntryActivity game = start(billing.getPublicKey());
        billing.payNextPurchase();
        buy(game, "gem");

        // Consuming removes gem from the service and from InventoryList, and raises no error
        // dialog.
        game.consumeProduct("gem");
        idle();
        assertTrue(ownedByService().isEmpty());
        assertTrue(IABEntryActivity.InventoryList.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgain() throws Exception {
        IABEntryActivity game = start(billing.getPublicKey());
        billing.payNextPurchase();
        buy(game, "gem");

        // The broadcast reaches the registered receiver, which queries the inventory again.
        app.sendBroadcast(PURCHASES_UPDATED);
        idle();
        assertEquals("GameRoot.QueryInventoryFinish(gem#)", lastUnity());
    }

    @Test
    public void shareOpensAChooserForContentAndUrl() {
        // No billing setup is needed to share.
        IABEntryActivity game = Robolectric.buildActivity(IABEntryActivity.class).setup().get();
        game.share("Come and play", "", "https://example.com", "Share with");

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the content, then "---", then the URL.
        assertEquals("Come and play---https://example.com", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionResultReachesTheTracker() {
        IABEntryActivity game = Robolectric.buildActivity(IABEntryActivity.class).setup().get();
        // The activity logs the permission result under the tracker's tag.
        game.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});

        assertEquals("onRequestPermissionsResult 7 [android.permission.CAMERA] [0]", ShadowLog.getLogsForTag("TyrantdbGameTracker").get(0).msg);
    }

    @Test
    public void destroyUnregistersAndUnbinds() {
        start(billing.getPublicKey());
        // Destroying the activity must drop the receiver and unbind exactly one service
        // connection.
        controller.destroy();

        assertFalse(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void setupFailsWithoutBillingService() {
        // A null service makes the bind connect with no binder, and setup reports code 3.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND, null, null);
        start(billing.getPublicKey());
        assertEquals("Error: Problem setting up in-app billing: IabResult: Billing service connected with no binder. (response: 3)", dialog());

        // An unbindable action makes bindService return false, which is the other code 3 path.
        shadowOf(app).declareActionUnbindable(BIND.getAction());
        start(billing.getPublicKey());
        assertEquals("Error: Problem setting up in-app billing: IabResult: Billing service unavailable on device. (response: 3)", dialog());
        // After a failed setup the activity sends nothing to Unity and registers no receiver.
        assertTrue(unity().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(PURCHASES_UPDATED));
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
        // The key comes from a different service instance, so no signature from billing verifies.
        IABEntryActivity game = start(new InMemoryBillingService(app).getPublicKey());
        billing.payNextPurchase();
        buy(game, "gem");
        assertEquals("GameRoot.BuyFail(Signature verification failed. (response: 6))", lastUnity());

        // The query skips the unverified purchase, so Unity gets an empty list while the service
        // still owns gem.
        game.receivedBroadcast();
        idle();
        assertEquals("GameRoot.QueryInventoryFinish()", lastUnity());
        assertEquals(List.of("gem"), ownedByService());
    }

    @Test
    public void secondAsyncCallWhileOneRunsIsRefused() {
        IABEntryActivity game = start(billing.getPublicKey());
        // buy keeps the async slot until a purchase result arrives, so the query triggered by the
        // broadcast is refused synchronously, without idling.
        game.buy("gem");
        game.receivedBroadcast();

        assertEquals("Error: Error querying inventory. Another async operation in progress.", dialog());
    }
}
