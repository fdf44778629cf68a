/*
 * Imitates the billing client in memory for tests: one shared instance holds the four interactors.
 * Each interactor call except proceedIntent returns a Task already completed through Task.of, with
 * a value or the thrown exception. Nothing is authorized, available or in the catalogue until a
 * test sets authorized or purchasesAvailable or adds to catalogue. A purchase is recorded at once
 * as PAID or CONFIRMED, and only a PAID one can be confirmed or cancelled; proceedIntent only
 * records the intent and theme.
 */
package ru.rustore.sdk.pay

import android.content.Intent
import java.util.UUID
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.model.DeveloperPayload
import ru.rustore.sdk.pay.model.PreferredPurchaseType
import ru.rustore.sdk.pay.model.Product
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductPurchaseParams
import ru.rustore.sdk.pay.model.ProductPurchaseResult
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.Purchase
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseStatus
import ru.rustore.sdk.pay.model.Quantity
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.pay.model.UserAuthorizationStatus

/**
 * Stand-in for the billing client (a billing service, not served here). It answers unpaid: an
 * empty catalogue, an unauthorized user, purchases unavailable, so every purchase attempt fails.
 * Only a test's own call changes that, through catalogue, authorized or purchasesAvailable.
 */
class RuStorePayClient private constructor() {
    val productInteractor = ProductInteractor()
    val userInteractor = UserInteractor()
    val purchaseInteractor = PurchaseInteractor(productInteractor)
    val intentInteractor = IntentInteractor()

    companion object {
        val instance = RuStorePayClient()
    }
}

class ProductInteractor {
    val catalogue = mutableListOf<Product>()

    fun getProducts(ids: List<ProductId>): Task<List<Product>> = Task.of { catalogue.filter { it.productId in ids } }
}

class UserInteractor {
    var authorized = false

    fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> = Task.of {
        if (authorized) UserAuthorizationStatus.AUTHORIZED else UserAuthorizationStatus.UNAUTHORIZED
    }
}

class PurchaseInteractor(private val products: ProductInteractor) {
    var purchasesAvailable = false
    private val purchases = mutableListOf<Purchase>()

    val purchaseAvailability: Task<PurchaseAvailabilityResult>
        get() = Task.of {
            if (purchasesAvailable) PurchaseAvailabilityResult.Available
            else PurchaseAvailabilityResult.Unavailable(IllegalStateException("Purchases are unavailable"))
        }

    fun purchase(
        productPurchaseParams: ProductPurchaseParams,
        preferredPurchaseType: PreferredPurchaseType,
        theme: SdkTheme,
    ): Task<ProductPurchaseResult> = buy(
        productPurchaseParams,
        if (preferredPurchaseType == PreferredPurchaseType.TWO_STEP) PurchaseStatus.PAID else PurchaseStatus.CONFIRMED,
    )

    fun purchaseTwoStep(productPurchaseParams: ProductPurchaseParams, theme: SdkTheme): Task<ProductPurchaseResult> =
        buy(productPurchaseParams, PurchaseStatus.PAID)

    fun confirmTwoStepPurchase(purchaseId: PurchaseId, developerPayload: DeveloperPayload?): Task<Unit> =
        Task.of { settle(purchaseId, PurchaseStatus.CONFIRMED) }

    fun cancelTwoStepPurchase(purchaseId: PurchaseId): Task<Unit> = Task.of { settle(purchaseId, PurchaseStatus.CANCELLED) }

    fun getPurchase(purchaseId: PurchaseId): Task<Purchase> = Task.of { find(purchaseId) }

    fun getPurchases(productType: ProductType?, purchaseStatus: PurchaseStatus?): Task<List<Purchase>> = Task.of {
        synchronized(purchases) {
            purchases.filter { (productType == null || it.productType == productType) && (purchaseStatus == null || it.status == purchaseStatus) }
        }
    }

    private fun buy(params: ProductPurchaseParams, status: PurchaseStatus): Task<ProductPurchaseResult> = Task.of {
        check(purchasesAvailable) { "Purchases are unavailable" }
        val product = products.catalogue.firstOrNull { it.productId == params.productId }
            ?: throw NoSuchElementException("Unknown product ${params.productId.value}")
        val purchase = Purchase(
            PurchaseId(UUID.randomUUID().toString()), product.productId, product.type, status,
            params.orderId, params.quantity ?: Quantity(1), params.developerPayload,
        )
        synchronized(purchases) { purchases.add(purchase) }
        ProductPurchaseResult(purchase.purchaseId, purchase.productId, purchase.orderId, purchase.quantity, status)
    }

    // only a paid two-step purchase can be confirmed or cancelled
    private fun settle(purchaseId: PurchaseId, status: PurchaseStatus) {
        synchronized(purchases) {
            val purchase = find(purchaseId)
            check(purchase.status == PurchaseStatus.PAID) { "Purchase ${purchaseId.value} is ${purchase.status}" }
            purchases[purchases.indexOf(purchase)] = purchase.copy(status = status)
        }
    }

    private fun find(purchaseId: PurchaseId): Purchase = synchronized(purchases) {
        purchases.firstOrNull { it.purchaseId == purchaseId } ?: throw NoSuchElementException("Unknown purchase ${purchaseId.value}")
    }
}

class IntentInteractor {
    var lastIntent: Intent? = null
        private set
    var lastTheme: SdkTheme? = null
        private set

    fun proceedIntent(intent: Intent, theme: SdkTheme) {
        lastIntent = intent
        lastTheme = theme
    }
}
