// Stand-in for billing-ktx (not served here): suspend forms of two BillingClient 4.0.0 calls,
// each resuming with what the client's callback hands back.
package com.android.billingclient.api

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    suspendCancellableCoroutine { cont ->
        consumeAsync(params) { billingResult, purchaseToken -> cont.resume(ConsumeResult(billingResult, purchaseToken)) }
    }

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCancellableCoroutine { cont ->
        acknowledgePurchase(params) { billingResult -> cont.resume(billingResult) }
    }
