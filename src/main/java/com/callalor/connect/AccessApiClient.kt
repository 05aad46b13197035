/*
 * Sends activation and validation requests to the access endpoint as a JSON POST and turns each
 * outcome into an AccessRemoteResult. Activation puts the code in the body; validation sends the
 * token as a Bearer header instead. request writes the body, classifies the status with
 * classifyAccessHttpStatus, and hands only success bodies to parseSuccess. I/O and security
 * exceptions become Unavailable, and the connection is closed on every path.
 */
package com.callalor.connect

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

class AccessApiClient {
    // Timeouts keep every server call bounded.
    private companion object {
        const val CONNECT_TIMEOUT_MS = 12_000
        const val READ_TIMEOUT_MS = 15_000
    }

    fun activate(code: String, installationId: String): AccessRemoteResult = request("activate", installationId, code, null)
    fun validate(token: String, installationId: String): AccessRemoteResult = request("validate", installationId, null, token)

    private fun request(action: String, installationId: String, code: String?, bearerToken: String?): AccessRemoteResult {
        // The body is built before connecting because fixed-length streaming needs its exact byte
        // count; the token never goes in the body.
        val body = JSONObject()
            .put("action", action)
            .put("installationId", installationId)
            .apply { if (code != null) put("code", code) }
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = (URL(ACCESS_ENDPOINT).openConnection() as HttpsURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // Redirects are not followed, so any 3xx status is classified as a client error and
            // ends as Rejected.
            instanceFollowRedirects = false
            doOutput = true
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "Acme-Player/1.6")
            bearerToken?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        return try {
            // Writing the body and reading responseCode perform the exchange; a network failure
            // here throws IOException and yields Unavailable.
            connection.outputStream.use { it.write(body) }
            when (classifyAccessHttpStatus(connection.responseCode)) {
                // Only an activate call must return a token; validate keeps its existing token.
                AccessHttpKind.SUCCESS -> parseSuccess(connection.responseBody(success = true), action == "activate")
                AccessHttpKind.UNAUTHORIZED -> AccessRemoteResult.Unauthorized
                AccessHttpKind.RATE_LIMITED -> AccessRemoteResult.RateLimited
                AccessHttpKind.UNAVAILABLE -> AccessRemoteResult.Unavailable
                AccessHttpKind.CLIENT_ERROR -> AccessRemoteResult.Rejected
            }
        } catch (e: IOException) {
            AccessRemoteResult.Unavailable
        } catch (e: SecurityException) {
            AccessRemoteResult.Unavailable
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A success body counts only with "ok" true and a parseable expiresAt; a non-JSON or empty
     * payload throws JSONException and becomes MalformedResponse.
     */
    private fun parseSuccess(payload: String, activation: Boolean): AccessRemoteResult {
        return try {
            val json = JSONObject(payload)
            if (!json.optBoolean("ok", false)) return AccessRemoteResult.MalformedResponse

            val expiresAtEpochMs = parseServerExpiry(json.optString("expiresAt")) ?: return AccessRemoteResult.MalformedResponse

            val token = if (activation) json.optString("token") else null
            // A missing token reads as an empty string, which fails the 64-character check.
            if (activation && !isValidAccessToken(token.orEmpty())) return AccessRemoteResult.MalformedResponse
            AccessRemoteResult.Success(token, expiresAtEpochMs)
        } catch (e: JSONException) {
            AccessRemoteResult.MalformedResponse
        }
    }

    /**
     * A null stream yields an empty string, which the JSON parser then rejects.
     */
    private fun HttpsURLConnection.responseBody(success: Boolean): String =
        (if (success) inputStream else errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
}
