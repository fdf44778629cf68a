// Message API between the Dart side and the plugin, in the shape Pigeon generates: one channel
// per method, "dev.flutter.pigeon.flutter_rustore_pay.<Api>.<method>". A message is the list of
// arguments; the reply is [result], or [code, message, details] on failure.
package unnamed

import io.flutter.plugin.common.BinaryMessenger

/**
 * Incoming enum arguments are sent as this raw Int and decoded through ofRaw, not by name.
 * Reordering the constants does not matter, but changing a raw value changes what the Dart side's
 * numbers mean.
 */
enum class FlutterProductType(val raw: Int) {
    NON_CONSUMABLE_PRODUCT(0),
    CONSUMABLE_PRODUCT(1),
    SUBSCRIPTION(2);

    companion object {
        /**
         * Linear search over the constants. An unknown raw gives null, which the handlers pass on
         * as if the argument were absent.
         */
        fun ofRaw(raw: Int): FlutterProductType? = values().firstOrNull { it.raw == raw }
    }
}

enum class FlutterPurchaseStatus(val raw: Int) {
    PAID(0),
    CONFIRMED(1),
    CANCELLED(2);

    companion object {
        fun ofRaw(raw: Int): FlutterPurchaseStatus? = values().firstOrNull { it.raw == raw }
    }
}

enum class FlutterPreferredPurchaseType(val raw: Int) {
    ONE_STEP(0),
    TWO_STEP(1);

    companion object {
        fun ofRaw(raw: Int): FlutterPreferredPurchaseType? = values().firstOrNull { it.raw == raw }
    }
}

/**
 * Raw 1 decodes to DARK. Raw 0, an unknown raw or a missing theme all end as LIGHT, the last two
 * through toSdkTheme's null default.
 */
enum class FlutterSdkTheme(val raw: Int) {
    LIGHT(0),
    DARK(1);

    companion object {
        fun ofRaw(raw: Int): FlutterSdkTheme? = values().firstOrNull { it.raw == raw }
    }
}

/**
 * price is optional and defaults to null, but currency has no default and must always be given.
 */
data class FlutterProduct(
    val productId: String,
    val type: FlutterProductType,
    val title: String,
    val price: Long? = null,
    val currency: String,
)

/**
 * Full purchase record; getPurchase answers with one, and getPurchases answers with a list of
 * them.
 */
data class FlutterPurchaseResultWrapper(
    val purchaseId: String,
    val productId: String,
    val productType: FlutterProductType,
    val status: FlutterPurchaseStatus,
    val orderId: String? = null,
    val quantity: Long,
    val developerPayload: String? = null,
)

/**
 * Outcome of a purchase flow. Unlike FlutterPurchaseResultWrapper, it has no product type and no
 * developer payload.
 */
data class FlutterProductPurchaseResult(
    val purchaseId: String,
    val productId: String,
    val orderId: String? = null,
    val quantity: Long,
    val status: FlutterPurchaseStatus,
)

data class FlutterPurchaseAvailability(
    val isAvailable: Boolean,
    val message: String? = null,
)

/**
 * A success reply is a one-element list, and a Unit result becomes [null]. For example, true
 * becomes [true], and openRuStore's Unit becomes [null].
 */
private fun wrapResult(result: Any?): List<Any?> = listOf(if (result is Unit) null else result)

/**
 * A failure reply is three elements: the class simple name, the message and the cause's text,
 * either of the last two possibly null. For example, IllegalStateException("x") with no cause
 * gives ["IllegalStateException", "x", null]; no stack trace is sent.
 */
private fun wrapError(exception: Throwable): List<Any?> =
    listOf(exception.javaClass.simpleName, exception.message, exception.cause?.toString())

/**
 * Adapts a channel reply into the Result callback that the asynchronous API methods take. A Result
 * holding an exception is answered through wrapError, and any other Result through wrapResult.
 */
private fun <T> replyTo(reply: BinaryMessenger.BinaryReply): (Result<T>) -> Unit = { result ->
    val error = result.exceptionOrNull()
    reply.reply(if (error != null) wrapError(error) else wrapResult(result.getOrNull()))
}

/**
 * For synchronous methods. It runs call on the handler's thread and answers at once, turning
 * anything thrown, Errors included, into an error reply.
 */
private fun replyNow(reply: BinaryMessenger.BinaryReply, call: () -> Any?) {
    reply.reply(try { wrapResult(call()) } catch (e: Throwable) { wrapError(e) })
}

/**
 * Binds one method's channel name. When enabled is false, a null handler is set, which unregisters
 * that channel.
 */
private fun BinaryMessenger.handle(
    api: String,
    method: String,
    enabled: Boolean,
    handler: (List<Any?>, BinaryMessenger.BinaryReply) -> Unit,
) {
    // A null or non-list message becomes an empty argument list, so reading args[0] from it throws
    // inside the handler.
    setMessageHandler(
        "dev.flutter.pigeon.flutter_rustore_pay.$api.$method",
        if (enabled) BinaryMessenger.BinaryMessageHandler { message, reply -> handler(message as? List<Any?> ?: emptyList(), reply) } else null,
    )
}

/**
 * Asynchronous purchase API. Each method answers through its callback, which setUp ties to the
 * channel reply through replyTo.
 */
interface RuStorePurchaseApi {
    fun getPurchaseAvailability(callback: (Result<FlutterPurchaseAvailability>) -> Unit)
    fun purchase(
        productId: String,
        orderId: String?,
        quantity: Long?,
        developerPayload: String?,
        appUserId: String?,
        appUserEmail: String?,
        preferredPurchaseType: FlutterPreferredPurchaseType?,
        sdkTheme: FlutterSdkTheme?,
        callback: (Result<FlutterProductPurchaseResult>) -> Unit,
    )
    /**
     * Takes the same arguments as purchase without the preferred type, so the theme sits at
     * position 6 in the message instead of position 7.
     */
    fun purchaseTwoStep(
        productId: String,
        orderId: String?,
        quantity: Long?,
        developerPayload: String?,
        appUserId: String?,
        appUserEmail: String?,
        sdkTheme: FlutterSdkTheme?,
        callback: (Result<FlutterProductPurchaseResult>) -> Unit,
    )
    fun confirmTwoStepPurchase(purchaseId: String, developerPayload: String?, callback: (Result<Unit>) -> Unit)
    fun cancelTwoStepPurchase(purchaseId: String, callback: (Result<Unit>) -> Unit)
    fun getPurchase(purchaseId: String, callback: (Result<FlutterPurchaseResultWrapper>) -> Unit)
    fun getPurchases(
        productType: FlutterProductType?,
        purchaseStatus: FlutterPurchaseStatus?,
        callback: (Result<List<FlutterPurchaseResultWrapper>>) -> Unit,
    )

    /**
     * Registers one channel per method. When api is null, every handler is cleared instead, so the
     * api!! inside a handler is only reached when api was non-null at setup.
     */
    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: RuStorePurchaseApi?) {
            val name = "RuStorePurchaseApi"
            binaryMessenger.handle(name, "getPurchaseAvailability", api != null) { _, reply ->
                api!!.getPurchaseAvailability(replyTo(reply))
            }
            // Arguments arrive in parameter order. quantity is read as Number, so an Int 3 and a
            // Long 3 both become 3L. Enum arguments arrive as raw Ints and go through ofRaw.
            binaryMessenger.handle(name, "purchase", api != null) { args, reply ->
                api!!.purchase(
                    args[0] as String, args[1] as String?, (args[2] as Number?)?.toLong(), args[3] as String?,
                    args[4] as String?, args[5] as String?, (args[6] as Int?)?.let(FlutterPreferredPurchaseType::ofRaw),
                    (args[7] as Int?)?.let(FlutterSdkTheme::ofRaw), replyTo(reply),
                )
            }
            binaryMessenger.handle(name, "purchaseTwoStep", api != null) { args, reply ->
                api!!.purchaseTwoStep(
                    args[0] as String, args[1] as String?, (args[2] as Number?)?.toLong(), args[3] as String?,
                    args[4] as String?, args[5] as String?, (args[6] as Int?)?.let(FlutterSdkTheme::ofRaw), replyTo(reply),
                )
            }
            binaryMessenger.handle(name, "confirmTwoStepPurchase", api != null) { args, reply ->
                api!!.confirmTwoStepPurchase(args[0] as String, args[1] as String?, replyTo(reply))
            }
            binaryMessenger.handle(name, "cancelTwoStepPurchase", api != null) { args, reply ->
                api!!.cancelTwoStepPurchase(args[0] as String, replyTo(reply))
            }
            binaryMessenger.handle(name, "getPurchase", api != null) { args, reply ->
                api!!.getPurchase(args[0] as String, replyTo(reply))
            }
            // Both filters are optional: a null or an unknown raw passes null to the
            // implementation.
            binaryMessenger.handle(name, "getPurchases", api != null) { args, reply ->
                api!!.getPurchases(
                    (args[0] as Int?)?.let(FlutterProductType::ofRaw),
                    (args[1] as Int?)?.let(FlutterPurchaseStatus::ofRaw),
                    replyTo(reply),
                )
            }
        }
    }
}

interface RuStoreProductApi {
    fun getProducts(ids: List<String>, callback: (Result<List<FlutterProduct>>) -> Unit)

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: RuStoreProductApi?) {
            // The cast checks only that the argument is a List; its elements are not checked here.
            binaryMessenger.handle("RuStoreProductApi", "getProducts", api != null) { args, reply ->
                @Suppress("UNCHECKED_CAST")
                api!!.getProducts(args[0] as List<String>, replyTo(reply))
            }
        }
    }
}

interface RuStoreUserApi {
    fun getUserAuthorizationStatus(callback: (Result<Boolean>) -> Unit)

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: RuStoreUserApi?) {
            binaryMessenger.handle("RuStoreUserApi", "getUserAuthorizationStatus", api != null) { _, reply ->
                api!!.getUserAuthorizationStatus(replyTo(reply))
            }
        }
    }
}

/**
 * Synchronous API: the methods return directly, so setUp answers each one through replyNow rather
 * than through a callback.
 */
interface RuStoreUtilsApi {
    fun isRuStoreInstalled(): Boolean
    fun openRuStore()
    fun openRuStoreAuthorization()
    fun openRuStoreDownloadInstruction()

    companion object {
        fun setUp(binaryMessenger: BinaryMessenger, api: RuStoreUtilsApi?) {
            val name = "RuStoreUtilsApi"
            // A Boolean result is sent as [true] or [false], and the three open methods reply
            // [null] because they return Unit.
            binaryMessenger.handle(name, "isRuStoreInstalled", api != null) { _, reply -> replyNow(reply) { api!!.isRuStoreInstalled() } }
            binaryMessenger.handle(name, "openRuStore", api != null) { _, reply -> replyNow(reply) { api!!.openRuStore() } }
            binaryMessenger.handle(name, "openRuStoreAuthorization", api != null) { _, reply ->
                replyNow(reply) { api!!.openRuStoreAuthorization() }
            }
            binaryMessenger.handle(name, "openRuStoreDownloadInstruction", api != null) { _, reply ->
                replyNow(reply) { api!!.openRuStoreDownloadInstruction() }
            }
        }
    }
}
