/*
 * Exercises the Flutter plugin through its Pigeon channels on an in-process messenger, with
 * in-memory billing and store utilities. The first test shows the billing calls answering
 * unauthorized, unavailable, empty or with an error until the shared billing client is opened up.
 * It then walks a one-step purchase, and a two-step purchase through confirm, a refused cancel and
 * lookups. The second test follows the activity lifecycle: store checks and deep links need an
 * attached activity, and new intents reach the billing client only while attached.
 */
package ru.rustore.flutter_rustore_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import ru.rustore.sdk.core.util.RuStoreUtils;
import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.SdkTheme;
import unnamed.FlutterProduct;
import unnamed.FlutterProductPurchaseResult;
import unnamed.FlutterPurchaseAvailability;
import unnamed.FlutterPurchaseResultWrapper;
import unnamed.FlutterPurchaseStatus;

@RunWith(RobolectricTestRunner.class)
public class FlutterRustorePayPluginTest {
    /**
     * Each test gets its own messenger, engine binding and plugin, since JUnit builds a new
     * instance per test.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(messenger);
    private final FlutterRustorePayPlugin plugin = new FlutterRustorePayPlugin();

    /**
     * The messenger here calls the handler directly, so reply.get() right after send holds the
     * answer only if the plugin replies before send returns. With no handler on the channel, the
     * reply is null.
     */
    private List<?> call(String api, String method, Object... args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        messenger.send("dev.flutter.pigeon.flutter_rustore_pay." + api + "." + method, Arrays.asList(args), reply::set);
        return (List<?>) reply.get();
    }

    /**
     * A Pigeon success reply is a one-element list, while an error reply holds code, message and
     * details, which is why other checks count 3.
     */
    private Object result(String api, String method, Object... args) {
        List<?> reply = call(api, method, args);
        assertEquals(String.valueOf(reply), 1, reply.size());
        return reply.get(0);
    }

    @Test
    public void apiAnswersUnpaidUntilTheBillingClientIsSet() {
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(new ActivityPluginBinding(Robolectric.buildActivity(Activity.class).get()));
        // No billing flag is set yet, so the client answers unauthorized, unavailable and an empty
        // catalogue. Each purchase call, and each lookup of the unknown p-1, comes back as an
        // error.
        assertEquals(false, result("RuStoreUserApi", "getUserAuthorizationStatus"));
        assertFalse(((FlutterPurchaseAvailability) result("RuStorePurchaseApi", "getPurchaseAvailability")).isAvailable());
        assertEquals(Collections.emptyList(), result("RuStoreProductApi", "getProducts", Collections.singletonList("gold")));
        assertEquals(Collections.emptyList(), result("RuStorePurchaseApi", "getPurchases", null, null));
        assertEquals(3, call("RuStorePurchaseApi", "purchase", "gold", null, 1L, null, null, null, null, null).size());
        assertEquals(3, call("RuStorePurchaseApi", "purchaseTwoStep", "gold", null, null, null, null, null, null).size());
        assertEquals(3, call("RuStorePurchaseApi", "getPurchase", "p-1").size());
        assertEquals(3, call("RuStorePurchaseApi", "confirmTwoStepPurchase", "p-1", null).size());
        assertEquals(3, call("RuStorePurchaseApi", "cancelTwoStepPurchase", "p-1").size());

        // The plugin reaches this same shared client, so setting its flags and catalogue here
        // changes the next answers.
        RuStorePayClient billing = RuStorePayClient.Companion.getInstance();
        billing.getUserInteractor().setAuthorized(true);
        billing.getPurchaseInteractor().setPurchasesAvailable(true);
        billing.getProductInteractor().getCatalogue().add(new Product(new ProductId("gold"), ProductType.CONSUMABLE_PRODUCT, "Gold", 100, "RUB"));
        assertEquals(true, result("RuStoreUserApi", "getUserAuthorizationStatus"));
        assertTrue(((FlutterPurchaseAvailability) result("RuStorePurchaseApi", "getPurchaseAvailability")).isAvailable());
        assertEquals("Gold", ((FlutterProduct) ((List<?>) result("RuStoreProductApi", "getProducts", Collections.singletonList("gold"))).get(0)).getTitle());

        // The client records a purchase as CONFIRMED unless the preferred type is TWO_STEP, and
        // the 2L argument comes back as quantity 2.
        FlutterProductPurchaseResult bought = (FlutterProductPurchaseResult) result("RuStorePurchaseApi", "purchase", "gold", "o-1", 2L, null, null, null, null, null);
        assertEquals(FlutterPurchaseStatus.CONFIRMED, bought.getStatus());
        assertEquals(2, bought.getQuantity());
        FlutterProductPurchaseResult twoStep = (FlutterProductPurchaseResult) result("RuStorePurchaseApi", "purchaseTwoStep", "gold", null, null, null, null, null, null);
        assertEquals(FlutterPurchaseStatus.PAID, twoStep.getStatus());
        // Confirming turns the PAID purchase CONFIRMED and replies null; cancelling after that
        // fails, since only a PAID purchase can be settled.
        assertNull(result("RuStorePurchaseApi", "confirmTwoStepPurchase", twoStep.getPurchaseId(), null));
        assertEquals(3, call("RuStorePurchaseApi", "cancelTwoStepPurchase", twoStep.getPurchaseId()).size());
        assertEquals(FlutterPurchaseStatus.CONFIRMED,
                ((FlutterPurchaseResultWrapper) result("RuStorePurchaseApi", "getPurchase", twoStep.getPurchaseId())).getStatus());
        // Both recorded purchases are now CONFIRMED consumables, so this filter returns two, while
        // a PAID filter finds none.
        assertEquals(2, ((List<?>) result("RuStorePurchaseApi", "getPurchases", 1, 1)).size());
        assertEquals(0, ((List<?>) result("RuStorePurchaseApi", "getPurchases", null, FlutterPurchaseStatus.PAID.getRaw())).size());
    }

    @Test
    public void activityBindingGivesContextAndIntents() {
        plugin.onAttachedToEngine(engine);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityPluginBinding binding = new ActivityPluginBinding(activity);
        // With no activity attached yet, the store counts as not installed.
        assertEquals(false, result("RuStoreUtilsApi", "isRuStoreInstalled"));

        plugin.onAttachedToActivity(binding);
        PackageInfo store = new PackageInfo();
        store.packageName = RuStoreUtils.STORE_PACKAGE;
        // Installing the store's package in the shadow package manager is what makes the check
        // answer true.
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertEquals(true, result("RuStoreUtilsApi", "isRuStoreInstalled"));
        result("RuStoreUtilsApi", "openRuStoreAuthorization");
        assertEquals("rustore://auth", shadowOf(activity).getNextStartedActivity().getDataString());

        // The reply is not checked; after this call, the test expects new intents to reach the
        // billing client together with theme DARK.
        call("RuStorePurchaseApi", "purchase", "gold", null, null, null, null, null, null, 1);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        assertTrue(binding.onNewIntent(intent));
        assertEquals(intent, RuStorePayClient.Companion.getInstance().getIntentInteractor().getLastIntent());
        assertEquals(SdkTheme.DARK, RuStorePayClient.Companion.getInstance().getIntentInteractor().getLastTheme());

        // A config-change detach drops the intent listener and the activity, so intents go
        // unhandled until reattaching.
        plugin.onDetachedFromActivityForConfigChanges();
        assertFalse(binding.onNewIntent(intent));
        assertEquals(false, result("RuStoreUtilsApi", "isRuStoreInstalled"));
        plugin.onReattachedToActivityForConfigChanges(binding);
        assertTrue(binding.onNewIntent(intent));
        plugin.onDetachedFromActivity();
        assertFalse(binding.onNewIntent(intent));
        // After the final detach, opening the store starts nothing; the earlier auth intent was
        // already taken off the queue.
        result("RuStoreUtilsApi", "openRuStore");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
