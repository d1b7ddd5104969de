/*
 * Each step calls the activity and then print, which idles the main looper and echoes the log
 * lines added since the previous step. Steps run in a fixed order, because each purchase or
 * consume depends on the binding and inventory left by the steps before it.
 */
package com.cynevel.sword2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.InMemoryBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The start: plays the Unity scripts' part against IABEntryActivity, with the billing service
 * stand-in bound in place of Google Play, and prints what Unity receives and what the dialogs say.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Count of log entries already shown. ShadowLog keeps every entry of the test, so the entries
     * from this offset on are the new ones.
     */
    private int printed;

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InMemoryBillingService billing = new InMemoryBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        ActivityController<IABEntryActivity> controller = Robolectric.buildActivity(IABEntryActivity.class).setup();
        IABEntryActivity game = controller.get();

        step("initIAB(key, \"sword_pack#gem_pack\")");
        game.initIAB(billing.getPublicKey(), "sword_pack#gem_pack");
        print();

        step("buy(\"gem_pack\")");
        // No payNextPurchase call comes before this buy, so the screen ends cancelled and this
        // step prints a BuyFail message and an error dialog.
        game.buy("gem_pack");
        Instrumentation.ActivityResult screen = billing.answerPurchaseScreen();
        game.onActivityResult(10001, screen.getResultCode(), screen.getResultData());
        print();

        step("consumeProduct(\"gem_pack\")");
        game.consumeProduct("gem_pack");
        print();

        step("share(\"Come and play\", \"\", \"https://example.com/sword\", \"Share with\")");
        // The chooser starts synchronously, so it is read from the shadow without idling.
        game.share("Come and play", "", "https://example.com/sword", "Share with");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + send.getStringExtra(Intent.EXTRA_TEXT));

        step("onRequestPermissionsResult(1, WRITE_EXTERNAL_STORAGE, GRANTED)");
        game.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        print();

        step("destroy");
        controller.destroy();
        // After destroy, this prints how many receivers are still registered and how many billing
        // connections were unbound.
        System.out.println("  receivers left: " + shadowOf(app).getRegisteredReceivers().size()
                + ", billing connections unbound: " + shadowOf(app).getUnboundServiceConnections().size());
    }

    private void step(String call) {
        System.out.println("> " + call);
    }

    /** Prints what Unity, the dialogs and the tracker got since the last call. */
    private void print() {
        // Idling first lets the posted billing callbacks write their log lines before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(printed, logs.size())) {
            // Dialogs are recognised by log text that starts with "Showing alert dialog". Entries
            // from other tags are skipped.
            if (log.tag.equals("Unity") || log.tag.equals("TyrantdbGameTracker") || log.msg.startsWith("Showing alert dialog")) {
                System.out.println("  " + log.tag + ": " + log.msg);
            }
        }
        printed = logs.size();
    }
}
