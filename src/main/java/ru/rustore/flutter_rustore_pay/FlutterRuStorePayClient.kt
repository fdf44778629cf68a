/*
 * Bridges calls from the Flutter side to the RuStore pay SDK singleton. Each host method wraps
 * plain strings and nullable values in SDK value types, calls the matching interactor, and passes
 * the task's success or failure to the Flutter callback, often mapping the result into Flutter
 * models first. Two pieces of state are shared. The Activity context is set and cleared by the
 * plugin and used only by the RuStore utility methods. The companion's currentTheme is written by
 * both purchase methods and read when the SDK resumes from a new intent, so a purchase call saves
 * its theme before any intent from that flow arrives.
 */
package ru.rustore.flutter_rustore_pay

import android.app.Activity
import android.content.Context
import android.content.Intent

import java.util.concurrent.atomic.AtomicReference

import kotlin.Result

import ru.rustore.flutter_rustore_pay.utils.toFlutterProduct
import ru.rustore.flutter_rustore_pay.utils.toFlutterProductPurchaseResult
import ru.rustore.flutter_rustore_pay.utils.toFlutterPurchase
import ru.rustore.flutter_rustore_pay.utils.toFlutterResult
import ru.rustore.flutter_rustore_pay.utils.toPreferredPurchaseType
import ru.rustore.flutter_rustore_pay.utils.toProductType
import ru.rustore.flutter_rustore_pay.utils.toPurchaseStatus
import ru.rustore.flutter_rustore_pay.utils.toSdkTheme
import ru.rustore.sdk.core.util.RuStoreUtils
import ru.rustore.sdk.pay.RuStorePayClient
import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.pay.model.AppUserId
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.OrderId
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

import unnamed.FlutterPreferredPurchaseType
import unnamed.FlutterProduct
import unnamed.FlutterProductPurchaseResult
import unnamed.FlutterProductType
import unnamed.FlutterPurchaseAvailability
import unnamed.FlutterPurchaseResultWrapper
import unnamed.FlutterPurchaseStatus
import unnamed.FlutterSdkTheme
import unnamed.RuStoreProductApi
import unnamed.RuStorePurchaseApi
import unnamed.RuStoreUserApi
import unnamed.RuStoreUtilsApi

class FlutterRuStorePayClient : RuStorePurchaseApi, RuStoreProductApi, RuStoreUserApi, RuStoreUtilsApi {
    /**
     * Holds the Activity while one is attached and is null otherwise. When it is null, the open
     * methods do nothing and isRuStoreInstalled returns false.
     */
    private var context: Context? = null

    // region: Methods

    override fun cancelTwoStepPurchase(
        purchaseId: String,
        callback: (Result<Unit>) -> Unit,
    ) = RuStorePayClient
        .instance
        .purchaseInteractor
        .cancelTwoStepPurchase(PurchaseId(purchaseId))
        .toFlutterResult(callback)

    /**
     * A null developerPayload is passed to the SDK as null. A non-null value is wrapped in
     * DeveloperPayload.
     */
    override fun confirmTwoStepPurchase(
        purchaseId: String,
        developerPayload: String?,
        callback: (Result<Unit>) -> Unit,
    ) = RuStorePayClient
        .instance
        .purchaseInteractor
        .confirmTwoStepPurchase(
            purchaseId = PurchaseId(purchaseId),
            developerPayload = developerPayload?.let(::DeveloperPayload),
        )
        .toFlutterResult(callback)

    /**
     * Each id is wrapped in its own ProductId, and each returned Product becomes one
     * FlutterProduct, keeping the SDK's order.
     */
    override fun getProducts(
        ids: List<String>,
        callback: (Result<List<FlutterProduct>>) -> Unit,
    ) = RuStorePayClient
        .instance
        .productInteractor
        .getProducts(ids.map(::ProductId))
        .toFlutterResult(callback, transform = { products -> products.mapProducts() })

    override fun getPurchase(
        purchaseId: String,
        callback: (Result<FlutterPurchaseResultWrapper>) -> Unit,
    ) = RuStorePayClient
        .instance
        .purchaseInteractor
        .getPurchase(PurchaseId(purchaseId))
        .toFlutterResult(callback, transform = { purchase -> purchase.toFlutterPurchaseResult() })

    /**
     * The availability task is read as a property rather than called as a method. Its result is
     * reduced to a flag plus, when unavailable, the cause's message.
     */
    override fun getPurchaseAvailability(
        callback: (Result<FlutterPurchaseAvailability>) -> Unit,
    ) = RuStorePayClient
        .instance
        .purchaseInteractor
        .purchaseAvailability
        .toFlutterResult(callback, transform = { result -> result.toFlutterPurchaseAvailability() })

    /**
     * A null filter is passed through as null, not replaced with a default.
     */
    override fun getPurchases(
        productType: FlutterProductType?,
        purchaseStatus: FlutterPurchaseStatus?,
        callback: (Result<List<FlutterPurchaseResultWrapper>>) -> Unit,
    ) = RuStorePayClient
        .instance
        .purchaseInteractor
        .getPurchases(
            productType?.toProductType(),
            purchaseStatus?.toPurchaseStatus()
        )
        .toFlutterResult(callback, transform = { purchases -> purchases.mapPurchases() })

    override fun getUserAuthorizationStatus(
        callback: (Result<Boolean>) -> Unit,
    ) {
        // This uses explicit listeners instead of toFlutterResult so the two-value status enum can
        // be turned into a Boolean before the callback runs.
        RuStorePayClient
            .instance
            .userInteractor
            .getUserAuthorizationStatus()
            .addOnSuccessListener { status -> reportAuthorizationStatus(callback, status) }
            .addOnFailureListener { error -> reportAuthorizationError(callback, error) }
    }

    override fun isRuStoreInstalled(): Boolean {
        // This checks for RuStore only while an Activity context is held. Without one it answers
        // false instead of failing.
        return context
            ?.let { RuStoreUtils.isRuStoreInstalled(it) }
            ?: false
    }

    // endregion

    // region: Intent handling

    private fun saveTheme(sdkTheme: FlutterSdkTheme?) {
        // This stores the converted theme for later intent handling. A null Flutter theme still
        // goes through toSdkTheme, which is an extension on the nullable type.
        currentTheme.set(sdkTheme.toSdkTheme())
    }

    fun onNewIntent(intent: Intent): Boolean {
        // The SDK receives the incoming intent together with the theme saved by the most recent
        // purchase call, or LIGHT if no purchase has run yet.
        RuStorePayClient
            .instance
            .intentInteractor
            .proceedIntent(intent, currentTheme.get())
        // This returns true for every intent, whatever the SDK did with it, so the plugin reports
        // each intent as handled.
        return true
    }

    override fun openRuStore() {
        // Without an attached Activity, nothing is opened and no error reaches Flutter.
        context?.let { RuStoreUtils.openRuStore(it) }
    }

    override fun openRuStoreAuthorization() {
        context?.let { RuStoreUtils.openRuStoreAuthorization(it) }
    }

    override fun openRuStoreDownloadInstruction() {
        context?.let { RuStoreUtils.openRuStoreDownloadInstruction(it) }
    }

    // endregion

    // region: Single step purchase

    override fun purchase(
        productId: String,
        orderId: String?,
        quantity: Long?,
        developerPayload: String?,
        appUserId: String?,
        appUserEmail: String?,
        preferredPurchaseType: FlutterPreferredPurchaseType?,
        sdkTheme: FlutterSdkTheme?,
        callback: (Result<FlutterProductPurchaseResult>) -> Unit
    ) {
        // The theme is saved before the purchase starts so that an intent returning into this flow
        // is processed with the same theme.
        saveTheme(sdkTheme)
        // quantity is narrowed with toInt, which keeps only the low 32 bits. For example,
        // 4294967297 becomes 1.
        RuStorePayClient
            .instance
            .purchaseInteractor
            .purchase(
                productPurchaseParams = ProductPurchaseParams(
                    productId = ProductId(productId),
                    quantity = quantity?.let { Quantity(it.toInt()) },
                    orderId = orderId?.let(::OrderId),
                    developerPayload = developerPayload?.let(::DeveloperPayload),
                    appUserId = appUserId?.let(::AppUserId),
                    appUserEmail = appUserEmail?.let(::AppUserEmail),
                ),
                preferredPurchaseType = preferredPurchaseType.toPreferredPurchaseType(),
                theme = sdkTheme.toSdkTheme(),
            )
            .toFlutterProductPurchaseResult(callback)
    }

    // endregion

    // region: Two steps purchase

    override fun purchaseTwoStep(
        productId: String,
        orderId: String?,
        quantity: Long?,
        developerPayload: String?,
        appUserId: String?,
        appUserEmail: String?,
        sdkTheme: FlutterSdkTheme?,
        callback: (Result<FlutterProductPurchaseResult>) -> Unit
    ) {
        // This mirrors the single-step purchase: the theme is saved first for intent handling, and
        // the purchase parameters are built the same way.
        saveTheme(sdkTheme)
        RuStorePayClient
            .instance
            .purchaseInteractor
            .purchaseTwoStep(
                productPurchaseParams = ProductPurchaseParams(
                    productId = ProductId(productId),
                    quantity = quantity?.let { Quantity(it.toInt()) },
                    orderId = orderId?.let(::OrderId),
                    developerPayload = developerPayload?.let(::DeveloperPayload),
                    appUserId = appUserId?.let(::AppUserId),
                    appUserEmail = appUserEmail?.let(::AppUserEmail),
                ),
                theme = sdkTheme.toSdkTheme(),
            )
            .toFlutterProductPurchaseResult(callback)
    }

    // endregion

    // region: Methods setup

    fun resetActivityContext() {
        // The plugin calls this on Activity detach so the client does not keep a reference to a
        // finished Activity.
        context = null
    }

    fun setActivityContext(activity: Activity) {
        // The Activity is stored only as a Context, which is all the RuStore utility calls use.
        context = activity
    }

    // endregion

    companion object {
        private fun reportAuthorizationError(
            function: (Result<Boolean>) -> Unit,
            error: Throwable
        ) {
            // The SDK error is passed to Flutter unchanged as a failure.
            function.invoke(Result.failure(error))
        }

        private fun reportAuthorizationStatus(
            function: (Result<Boolean>) -> Unit,
            status: UserAuthorizationStatus
        ) {
            // This when is exhaustive over the two status values: AUTHORIZED maps to true and
            // UNAUTHORIZED maps to false.
            val value = when (status) {
                UserAuthorizationStatus.AUTHORIZED -> true
                UserAuthorizationStatus.UNAUTHORIZED -> false
            }
            function.invoke(Result.success(value))
        }

        private fun List<Product>.mapProducts(): List<FlutterProduct> {
            // This is a one-to-one map, so an empty product list gives an empty Flutter list.
            return map(Product::toFlutterProduct)
        }

        private fun List<Purchase>.mapPurchases(): List<FlutterPurchaseResultWrapper> {
            return map { it.toFlutterPurchaseResult() }
        }

        private fun PurchaseAvailabilityResult.toFlutterPurchaseAvailability(): FlutterPurchaseAvailability {
            return when (this) {
                PurchaseAvailabilityResult.Available -> FlutterPurchaseAvailability(isAvailable = true)
                is PurchaseAvailabilityResult.Unavailable -> FlutterPurchaseAvailability(isAvailable = false, message = cause.localizedMessage)
            }
        }

        /**
         * getPurchase and mapPurchases share this single conversion, so both produce the same
         * wrapper for a purchase.
         */
        private fun Purchase.toFlutterPurchaseResult(): FlutterPurchaseResultWrapper {
            return toFlutterPurchase()
        }

        /**
         * This lives in the companion, so it is shared by every client instance in the process.
         * AtomicReference makes writes from purchase calls visible to later reads in onNewIntent.
         */
        val currentTheme = AtomicReference(SdkTheme.LIGHT)
    }
}
