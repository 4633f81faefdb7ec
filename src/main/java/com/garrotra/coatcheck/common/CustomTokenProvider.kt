/*
 * Gets Stripe Terminal connection tokens from ApiClient using the stored location and business
 * IDs, and passes the result or error to the Terminal callback.
 */
package com.garrotra.coatcheck.common

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.garrotra.coatcheck.network.ApiClient

class CustomTokenProvider(
    var s_location_id: String, var businessId: String
) : ConnectionTokenProvider {
    override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
        try {
            // The token request runs synchronously inside this call; only ConnectionTokenException
            // reaches onFailure.
            callback.onSuccess(ApiClient.createConnectionToken(s_location_id,businessId))
        } catch (e: ConnectionTokenException) {
            callback.onFailure(e)
        }
    }
}
