/*
 * Fetches a terminal connection token with a synchronous form POST and returns the answer's secret
 * field. A failure at any step comes back as a ConnectionTokenException.
 */
package com.garrotra.coatcheck.network

import com.stripe.stripeterminal.external.models.ConnectionTokenException

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Blocking calls to the server, for callers already off the main thread.
 */
object ApiClient {
    private val client = OkHttpClient()

    @Throws(ConnectionTokenException::class)
    fun createConnectionToken(locationId: String, businessId: String): String {
        val body = FormBody.Builder()
            .add("location_id", locationId)
            .add("business_id", businessId)
            .build()
        val request = Request.Builder().url(ApiEndPoints.CONNECTION_TOKEN).post(body).build()
        try {
            // execute blocks the calling thread, and use closes the response on every path.
            client.newCall(request).execute().use { response ->
                val answer = response.body?.string().orEmpty()
                // A non-2xx answer throws with the body text in the message. Since this exception
                // is neither an IOException nor a JSONException, it passes the catches below
                // unchanged.
                if (!response.isSuccessful) {
                    throw ConnectionTokenException("Creating connection token failed: $answer", null)
                }
                // An empty or non-JSON body, or one without secret, throws JSONException, which is
                // wrapped below.
                return JSONObject(answer).getString("secret")
            }
        } catch (e: IOException) {
            throw ConnectionTokenException("Creating connection token failed", e)
        } catch (e: JSONException) {
            throw ConnectionTokenException("Creating connection token failed", e)
        }
    }
}
