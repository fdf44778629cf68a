// Conversions between the billing client's types and the Flutter API's.
package ru.rustore.flutter_rustore_pay.utils

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.SdkTheme
import unnamed.FlutterPreferredPurchaseType
import unnamed.FlutterProduct
import unnamed.FlutterProductPurchaseResult
import unnamed.FlutterProductType
import unnamed.FlutterPurchaseResultWrapper
import unnamed.FlutterPurchaseStatus
import unnamed.FlutterSdkTheme

/** Hands the task's result, or its error, to the callback once. */
fun <T> Task<T>.toFlutterResult(callback: (Result<T>) -> Unit) = toFlutterResult(callback) { it }

/**
 * Registers both listeners on the task. The callback gets Result.success of transform applied to
 * the value, or Result.failure carrying the task's error. transform runs inside the success
 * listener, so anything it throws escapes that listener instead of reaching the callback.
 */
fun <T, R> Task<T>.toFlutterResult(callback: (Result<R>) -> Unit, transform: (T) -> R) {
    addOnSuccessListener { value -> callback(Result.success(transform(value))) }
    addOnFailureListener { error -> callback(Result.failure(error)) }
}

/**
 * Flattens the SDK's wrapped values into plain ones. Each id's value string is taken, a missing
 * order id stays null, and quantity widens to Long to fit the Flutter field.
 */
fun Task<ProductPurchaseResult>.toFlutterProductPurchaseResult(callback: (Result<FlutterProductPurchaseResult>) -> Unit) =
    toFlutterResult(callback) { result ->
        FlutterProductPurchaseResult(
            purchaseId = result.purchaseId.value,
            productId = result.productId.value,
            orderId = result.orderId?.value,
            quantity = result.quantity.value.toLong(),
            status = result.status.toFlutterPurchaseStatus(),
        )
    }

/**
 * Product type crosses by constant name. FlutterProductType.valueOf throws
 * IllegalArgumentException for an SDK type whose name has no Flutter constant. A present price
 * widens to Long, and an absent one stays null.
 */
fun Product.toFlutterProduct() = FlutterProduct(
    productId = productId.value,
    type = FlutterProductType.valueOf(type.name),
    title = title,
    price = price?.toLong(),
    currency = currency,
)

/**
 * Product type and status use the same name-based mapping as toFlutterProduct. An absent order id
 * or developer payload becomes null.
 */
fun Purchase.toFlutterPurchase() = FlutterPurchaseResultWrapper(
    purchaseId = purchaseId.value,
    productId = productId.value,
    productType = FlutterProductType.valueOf(productType.name),
    status = status.toFlutterPurchaseStatus(),
    orderId = orderId?.value,
    quantity = quantity.value.toLong(),
    developerPayload = developerPayload?.value,
)

/**
 * Maps by name, so an SDK status not named PAID, CONFIRMED or CANCELLED makes valueOf throw
 * IllegalArgumentException.
 */
private fun PurchaseStatus.toFlutterPurchaseStatus() = FlutterPurchaseStatus.valueOf(name)

/** No preference means a one-step purchase. */
fun FlutterPreferredPurchaseType?.toPreferredPurchaseType() =
    if (this == null) PreferredPurchaseType.ONE_STEP else PreferredPurchaseType.valueOf(name)

/**
 * The reverse name mapping; each of the three Flutter names must also be a ProductType constant,
 * or valueOf throws.
 */
fun FlutterProductType.toProductType() = ProductType.valueOf(name)

/**
 * A null status stays null instead of taking a default, unlike the preferred-type and theme
 * mappings around it.
 */
fun FlutterPurchaseStatus?.toPurchaseStatus() = this?.let { PurchaseStatus.valueOf(it.name) }

/** No theme means the light one. */
fun FlutterSdkTheme?.toSdkTheme() = if (this == null) SdkTheme.LIGHT else SdkTheme.valueOf(name)
