/*
 * Connects the plugin to the Flutter engine and Activity lifecycle. When the engine attaches, one
 * client is created and registered as the host for the purchase, product, utils and user APIs.
 * Activity attach, detach and reattach callbacks give the client its context and take it away
 * again. They also add and remove this plugin as a new-intent listener, so intents reach the
 * client and then the SDK.
 */
package ru.rustore.flutter_rustore_pay

import android.content.Intent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry.NewIntentListener

import unnamed.RuStoreProductApi
import unnamed.RuStorePurchaseApi
import unnamed.RuStoreUserApi
import unnamed.RuStoreUtilsApi

/** FlutterRustorePayPlugin */
class FlutterRustorePayPlugin : FlutterPlugin, NewIntentListener, ActivityAware {
    /**
     * This is null until onAttachedToEngine runs. Every Activity callback uses a safe call, so
     * before that they leave the context unset.
     */
    private var client: FlutterRuStorePayClient? = null
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        client?.setActivityContext(binding.activity)
        // Registering here lets intents delivered to the Activity, such as those returning from a
        // payment, reach onNewIntent.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {
        // The context and the listener are both cleared, and the binding is dropped so the old
        // Activity is no longer referenced.
        client?.resetActivityContext()
        this.activityBinding?.removeOnNewIntentListener(this)
        this.activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // This is handled the same way as a full detach. onReattachedToActivityForConfigChanges
        // later restores the context and listener with the new Activity.
        client?.resetActivityContext()
        this.activityBinding?.removeOnNewIntentListener(this)
        this.activityBinding = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val host = FlutterRuStorePayClient()
        // One host instance serves all four APIs, so they share its context and the SDK state
        // behind it.
        RuStorePurchaseApi.setUp(binding.binaryMessenger, host)
        RuStoreProductApi.setUp(binding.binaryMessenger, host)
        RuStoreUtilsApi.setUp(binding.binaryMessenger, host)
        RuStoreUserApi.setUp(binding.binaryMessenger, host)

        client = host
    }

    /**
     * Nothing is unregistered or cleared here: the API handlers stay set on the messenger and the
     * client is kept.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // When no client exists, this returns false so the intent is left to other listeners.
        return client?.onNewIntent(intent) ?: false
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // This repeats onAttachedToActivity for the Activity recreated after a configuration
        // change.
        this.activityBinding = binding
        client?.setActivityContext(binding.activity)
        binding.addOnNewIntentListener(this)
    }
}
