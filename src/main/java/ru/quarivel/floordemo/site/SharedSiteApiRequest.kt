package ru.quarivel.floordemo.site

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal fun SharedSiteApi.sendRequest(
    path: String,
    method: String,
    formBody: RequestBody?,
    jsonBody: org.json.JSONObject?,
    client: OkHttpClient,
): org.json.JSONObject {

    val requestBuilder = Request.Builder()
        .url("$BASE_URL$path")
        .header("Accept", "application/json")

    token?.let { bearerToken ->
        requestBuilder.header(
            "Authorization",
            "Bearer $bearerToken",
        )
    }

    // A form body wins over JSON; with neither, the request carries no body.
    val requestBody = formBody
        ?: jsonBody?.let { json ->
            json.toString().toRequestBody(
                "application/json".toMediaType(),
            )
        }

    requestBuilder.method(method, requestBody)

    try {
        client.newCall(requestBuilder.build()).execute().use { response ->
            val json = try {
                org.json.JSONObject(
                    response.body!!.string(),
                )
            } catch (e: org.json.JSONException) {
                // A body that fails to read stays a connection error; a success that is not JSON is one too.
                if (response.isSuccessful) throw IOException(e.message, e)
                org.json.JSONObject()
            }

            if (!response.isSuccessful) {
                // Only a rejected token clears the session; anonymous 401s leave state alone.
                if (response.code == 401 && token != null) {
                    clearSession()
                    restoreCatalog()
                }

                // Keeps the first message of each field, one per line.
                val validationErrors =
                    json.optJSONObject("errors")?.let { errors ->
                        errors.keys()
                            .asSequence()
                            .map { key ->
                                errors.optJSONArray(key)
                                    ?.optString(0)
                                    .orEmpty()
                            }
                            .joinToString("\n")
                    }

                // Blank validation text falls back to the top-level "message".
                val serverMessage = validationErrors
                    ?.takeIf(String::isNotBlank)
                    ?: json.optString("message")

                throw IllegalStateException(
                    AccountMessages.server(
                        serverMessage,
                        response.code,
                    ),
                )
            }

            return json
        }
    } catch (error: IOException) {
        throw IllegalStateException(
            AccountMessages.connection(error),
            error,
        )
    }
}
