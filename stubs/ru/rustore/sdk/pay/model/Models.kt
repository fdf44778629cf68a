// Stand-in for the billing client's model types (not served here).
package ru.rustore.sdk.pay.model

data class ProductId(val value: String)
data class PurchaseId(val value: String)
data class OrderId(val value: String)
data class DeveloperPayload(val value: String)
data class AppUserId(val value: String)
data class AppUserEmail(val value: String)
data class Quantity(val value: Int)

enum class ProductType { NON_CONSUMABLE_PRODUCT, CONSUMABLE_PRODUCT, SUBSCRIPTION }
enum class PurchaseStatus { PAID, CONFIRMED, CANCELLED }
enum class PreferredPurchaseType { ONE_STEP, TWO_STEP }
enum class SdkTheme { LIGHT, DARK }
enum class UserAuthorizationStatus { AUTHORIZED, UNAUTHORIZED }

data class Product(
    val productId: ProductId,
    val type: ProductType,
    val title: String,
    val price: Int?,
    val currency: String,
)

data class Purchase(
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val productType: ProductType,
    val status: PurchaseStatus,
    val orderId: OrderId?,
    val quantity: Quantity,
    val developerPayload: DeveloperPayload?,
)

data class ProductPurchaseParams(
    val productId: ProductId,
    val quantity: Quantity?,
    val orderId: OrderId?,
    val developerPayload: DeveloperPayload?,
    val appUserId: AppUserId?,
    val appUserEmail: AppUserEmail?,
)

data class ProductPurchaseResult(
    val purchaseId: PurchaseId,
    val productId: ProductId,
    val orderId: OrderId?,
    val quantity: Quantity,
    val status: PurchaseStatus,
)

sealed class PurchaseAvailabilityResult {
    object Available : PurchaseAvailabilityResult()
    data class Unavailable(val cause: Throwable) : PurchaseAvailabilityResult()
}
