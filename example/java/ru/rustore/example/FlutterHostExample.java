/*
 * Plays the Flutter host for the pay plugin under Robolectric: attaches it to an engine binding
 * built around one messenger and to an activity binding, sends one message per API method on the
 * plugin's channels and prints each reply, then walks the activity and engine detach steps in
 * order.
 */
package ru.rustore.example;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import ru.rustore.flutter_rustore_pay.FlutterRustorePayPlugin;

/**
 * Does the Flutter host's part under Robolectric: loads the plugin on an engine and an activity,
 * sends messages on the API channels as the Dart side would, and prints each reply.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    @Test
    public void run() {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(messenger);
        FlutterRustorePayPlugin plugin = new FlutterRustorePayPlugin();
        // The plugin gets the engine binding built around the same messenger that call() sends on.
        plugin.onAttachedToEngine(engine);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPluginBinding binding = new ActivityPluginBinding(activity);
        plugin.onAttachedToActivity(binding);

        call(messenger, "RuStoreUtilsApi", "isRuStoreInstalled");
        call(messenger, "RuStoreUserApi", "getUserAuthorizationStatus");
        call(messenger, "RuStorePurchaseApi", "getPurchaseAvailability");
        // Arrays.asList("coins_100") is one argument, so the message list holds a list:
        // [[coins_100]].
        call(messenger, "RuStoreProductApi", "getProducts", Arrays.asList("coins_100"));
        // Nulls stay as list entries, so positions are kept: this is an eight-element list with
        // nulls at positions 3 to 5.
        call(messenger, "RuStorePurchaseApi", "purchase", "coins_100", "order-1", 1L, null, null, null, 0, 1);
        call(messenger, "RuStorePurchaseApi", "purchaseTwoStep", "coins_100", null, null, null, null, null, null);
        call(messenger, "RuStorePurchaseApi", "confirmTwoStepPurchase", "purchase-1", null);
        call(messenger, "RuStorePurchaseApi", "cancelTwoStepPurchase", "purchase-1");
        call(messenger, "RuStorePurchaseApi", "getPurchase", "purchase-1");
        call(messenger, "RuStorePurchaseApi", "getPurchases", null, null);
        call(messenger, "RuStoreUtilsApi", "openRuStore");
        call(messenger, "RuStoreUtilsApi", "openRuStoreAuthorization");
        call(messenger, "RuStoreUtilsApi", "openRuStoreDownloadInstruction");

        // Printed once while attached, to compare with the same call after the full detach below.
        System.out.println("new intent handled: " + binding.onNewIntent(new Intent(Intent.ACTION_VIEW)));
        // A config-change detach, then a reattach with the same binding, before the final detach.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(binding);
        plugin.onDetachedFromActivity();
        System.out.println("new intent handled after detach: " + binding.onNewIntent(new Intent(Intent.ACTION_VIEW)));
        plugin.onDetachedFromEngine(engine);
    }

    private static void call(BinaryMessenger messenger, String api, String method, Object... args) {
        // The channel name is the fixed prefix plus api and method, e.g. RuStoreUtilsApi and
        // isRuStoreInstalled give
        // dev.flutter.pigeon.flutter_rustore_pay.RuStoreUtilsApi.isRuStoreInstalled; the varargs
        // become the message list, empty when none are given.
        messenger.send("dev.flutter.pigeon.flutter_rustore_pay." + api + "." + method, Arrays.asList(args),
                reply -> System.out.println(api + "." + method + " -> " + reply));
    }
}
