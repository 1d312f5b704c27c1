/*
 * Wraps an HTTP admin API for an Android client and keeps the server address, tokens, device id
 * and signed-in user in a private SharedPreferences file. Public suspend methods move to the IO
 * dispatcher and call requestJson or requestBytes. Those reach execute, which builds and runs the
 * OkHttp request. On a 401, when a refresh token is stored, both tokens are refreshed once and the
 * request is repeated. executeJson turns success bodies into a JSONObject, JSONArray or plain
 * string, and turns failures into AdminHttpException with a message from apiError. login must run
 * first because execute needs serverUrl and authorized calls need an access token, unless
 * restoredSession finds a stored session.
 */
package ru.quarivel.floordemo.admin

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

class AdminApi(context: Context) {
    /**
     * Every persisted value below lives under the KEY_ constants in this one preferences file, so
     * the property getters always read the current stored value.
     */
    private val preferences = context.getSharedPreferences("quarivel_admin", Context.MODE_PRIVATE)
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    var serverUrl: String
        get() = preferences.getString(KEY_SERVER_URL, "").orEmpty()
        /**
         * The setter is private, so the address changes only through login, after
         * normalizeServerUrl has accepted it.
         */
        private set(value) = preferences.edit().putString(KEY_SERVER_URL, value).apply()

    private var accessToken: String
        get() = preferences.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_ACCESS_TOKEN, value).apply()

    private var refreshToken: String
        get() = preferences.getString(KEY_REFRESH_TOKEN, "").orEmpty()
        set(value) = preferences.edit().putString(KEY_REFRESH_TOKEN, value).apply()

    // Generated once and persisted so the server can tell devices apart.
    private val deviceId: String
        get() = preferences.getString(KEY_DEVICE_ID, null).takeUnless { it.isNullOrBlank() }
            ?: UUID.randomUUID().toString().also {
                // The new id is stored, so later reads return the same value and a fresh id
                // appears only while the stored one is missing or blank.
                preferences.edit().putString(KEY_DEVICE_ID, it).apply()
            }

    /**
     * Rebuilds a session from preferences without any network call. It returns null when either
     * token is blank or any of the four user strings is missing. active defaults to true when
     * absent.
     */
    fun restoredSession(): AdminSession? {
        if (accessToken.isBlank() || refreshToken.isBlank()) return null
        val id = preferences.getString(KEY_USER_ID, null) ?: return null
        val username = preferences.getString(KEY_USERNAME, null) ?: return null
        val fullName = preferences.getString(KEY_FULL_NAME, null) ?: return null
        val role = preferences.getString(KEY_ROLE, null) ?: return null
        val active = preferences.getBoolean(KEY_ACTIVE, true)
        return AdminSession(accessToken, refreshToken, AdminUser(id, username, fullName, role, active))
    }

    /**
     * The address is normalized before any request. An invalid URL throws from require, and
     * serverUrl keeps its old value because the assignment never happens.
     */
    suspend fun login(url: String, username: String, password: String): AdminSession = withContext(Dispatchers.IO) {
        serverUrl = normalizeServerUrl(url)
        // The call goes straight to executeJson with no bearer and no refresh retry, since no
        // tokens exist yet for this login.
        val response = executeJson(
            method = "POST",
            path = "/api/v1/auth/login",
            body = JSONObject().put("username", username.trim()).put("password", password),
            bearer = null
        ) as JSONObject
        // Tokens are stored before loadMeInternal because authorizedJson reads accessToken from
        // preferences.
        accessToken = response.getString("access_token")
        refreshToken = response.getString("refresh_token")
        val user = loadMeInternal()
        saveUser(user)
        AdminSession(accessToken, refreshToken, user)
    }

    /**
     * Goes through requestJson, so an expired access token is refreshed first. The returned
     * session then reads the possibly replaced tokens.
     */
    suspend fun restoreAndCheck(): AdminSession = withContext(Dispatchers.IO) {
        val user = (requestJson("GET", "/api/v1/auth/me") as JSONObject).toAdminUser()
        saveUser(user)
        AdminSession(accessToken, refreshToken, user)
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Any failure of the server call is ignored, so local session data is always cleared.
        runCatching { requestJson("POST", "/api/v1/auth/logout") }
        clearSession()
    }

    /**
     * Removes the tokens and user fields but keeps the server URL and device id, so the next login
     * can reuse the stored address.
     */
    fun clearSession() {
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_FULL_NAME)
            .remove(KEY_ROLE)
            .remove(KEY_ACTIVE)
            .apply()
    }

    /**
     * The response must be a JSON array of objects, because the cast and objects() throw on any
     * other shape.
     */
    suspend fun users(): List<AdminUser> = withContext(Dispatchers.IO) {
        objects(requestJson("GET", "/api/v1/users") as JSONArray).map(JSONObject::toAdminUser)
    }

    suspend fun createUser(username: String, fullName: String, password: String, role: String): AdminUser =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("username", username.trim())
                .put("full_name", fullName.trim())
                .put("password", password)
                .put("role", role)
            (requestJson("POST", "/api/v1/users", body) as JSONObject).toAdminUser()
        }

    suspend fun updateUser(
        user: AdminUser,
        fullName: String,
        role: String,
        active: Boolean,
        newPassword: String
    ): AdminUser = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("full_name", fullName.trim())
            .put("role", role)
            .put("active", active)
        // A blank newPassword leaves the password key out of the PATCH body entirely.
        if (newPassword.isNotBlank()) body.put("password", newPassword)
        (requestJson("PATCH", "/api/v1/users/${user.id}", body) as JSONObject).toAdminUser()
    }

    suspend fun warehouses(): List<AdminWarehouse> = withContext(Dispatchers.IO) {
        objects(requestJson("GET", "/api/v1/warehouses") as JSONArray).map(JSONObject::toAdminWarehouse)
    }

    suspend fun products(includeInactive: Boolean): List<AdminProduct> = withContext(Dispatchers.IO) {
        // The Boolean becomes the literal text true or false in the query string.
        objects(requestJson("GET", "/api/v1/products?include_inactive=$includeInactive") as JSONArray)
            .map(JSONObject::toAdminProduct)
    }

    suspend fun createProduct(product: AdminProduct): AdminProduct = withContext(Dispatchers.IO) {
        (requestJson("POST", "/api/v1/products", toCreateJson(product)) as JSONObject).toAdminProduct()
    }

    /**
     * Updates a product in two requests: a PATCH with the base fields and active, then a PUT of
     * the full price list. The result takes its fields from the price response but its active flag
     * from the PATCH response. For example, if the PATCH returns active=false and the PUT returns
     * active=true, the result has active=false.
     */
    suspend fun updateProduct(product: AdminProduct): AdminProduct = withContext(Dispatchers.IO) {
        val response = requestJson("PATCH", "/api/v1/products/${product.id}", toUpdateJson(product)) as JSONObject
        val updated = response.toAdminProduct()
        val priced = requestJson(
            "PUT",
            "/api/v1/products/${product.id}/prices",
            toPriceJson(product.prices)
        ) as JSONObject
        priced.toAdminProduct().copy(active = updated.active)
    }

    suspend fun archiveProduct(productId: String): AdminProduct = withContext(Dispatchers.IO) {
        (requestJson("DELETE", "/api/v1/products/$productId") as JSONObject).toAdminProduct()
    }

    suspend fun stocks(warehouseId: String): List<AdminStock> = withContext(Dispatchers.IO) {
        objects(requestJson("GET", "/api/v1/stocks?warehouse_id=$warehouseId") as JSONArray)
            .map(JSONObject::toAdminStock)
    }

    suspend fun setStock(
        warehouseId: String,
        productId: String,
        quantity: Int,
        reserved: Int,
        expectedVersion: Int,
        reason: String
    ): AdminStock = withContext(Dispatchers.IO) {
        // expected_version carries the caller's known stock version along with the new piece
        // counts. The reason is trimmed like other free-text fields.
        val body = JSONObject()
            .put("quantity_pieces", quantity)
            .put("reserved_pieces", reserved)
            .put("expected_version", expectedVersion)
            .put("reason", reason.trim())
        (
            requestJson("PUT", "/api/v1/warehouses/$warehouseId/stocks/$productId", body) as JSONObject
        ).toAdminStock()
    }

    suspend fun promotions(includeInactive: Boolean): List<AdminPromotion> = withContext(Dispatchers.IO) {
        objects(requestJson("GET", "/api/v1/promotions?include_inactive=$includeInactive") as JSONArray)
            .map(JSONObject::toAdminPromotion)
    }

    suspend fun createPromotion(promotion: AdminPromotion): AdminPromotion = withContext(Dispatchers.IO) {
        (requestJson("POST", "/api/v1/promotions", toCreateJson(promotion)) as JSONObject).toAdminPromotion()
    }

    suspend fun updatePromotion(promotion: AdminPromotion): AdminPromotion = withContext(Dispatchers.IO) {
        (
            requestJson("PATCH", "/api/v1/promotions/${promotion.id}", toUpdateJson(promotion)) as JSONObject
        ).toAdminPromotion()
    }

    suspend fun archivePromotion(id: String): AdminPromotion = withContext(Dispatchers.IO) {
        (requestJson("DELETE", "/api/v1/promotions/$id") as JSONObject).toAdminPromotion()
    }

    suspend fun audit(): List<AdminAuditEntry> = withContext(Dispatchers.IO) {
        // The audit list is always capped at 250 entries by the fixed limit in the query.
        objects(requestJson("GET", "/api/v1/audit?limit=250") as JSONArray).map(JSONObject::toAdminAuditEntry)
    }

    suspend fun auditCsv(): ByteArray = withContext(Dispatchers.IO) {
        requestBytes("GET", "/api/v1/audit/export.csv")
    }

    /**
     * Uses authorizedJson directly, so a 401 here is not retried with a refresh.
     */
    private fun loadMeInternal(): AdminUser {
        return (authorizedJson("GET", "/api/v1/auth/me") as JSONObject).toAdminUser()
    }

    // On 401 the tokens are refreshed once and the request is repeated.
    private fun requestJson(method: String, path: String, body: Any? = null): Any? {
        // Retries at most once. A second 401, or any error from the refresh call itself, reaches
        // the caller.
        return try {
            authorizedJson(method, path, body)
        } catch (error: AdminHttpException) {
            if (error.code != 401 || refreshToken.isBlank()) throw error
            refreshTokensInternal()
            authorizedJson(method, path, body)
        }
    }

    /**
     * Mirrors requestJson for binary bodies. It passes the current accessToken, which is re-read
     * after a refresh.
     */
    private fun requestBytes(method: String, path: String): ByteArray {
        return try {
            executeBytes(method, path, accessToken)
        } catch (error: AdminHttpException) {
            if (error.code != 401 || refreshToken.isBlank()) throw error
            refreshTokensInternal()
            executeBytes(method, path, accessToken)
        }
    }

    /**
     * Sends the stored refresh token without an Authorization header and replaces both tokens from
     * the response.
     */
    private fun refreshTokensInternal() {
        val response = executeJson(
            method = "POST",
            path = "/api/v1/auth/refresh",
            body = JSONObject().put("refresh_token", refreshToken),
            bearer = null
        ) as JSONObject
        accessToken = response.getString("access_token")
        refreshToken = response.getString("refresh_token")
    }

    private fun authorizedJson(method: String, path: String, body: Any? = null): Any? {
        // Checked before any network work, so calls made after clearSession fail with an
        // IOException.
        if (accessToken.isBlank()) throw IOException("Нужно войти в админ-панель")
        return executeJson(method, path, body, accessToken)
    }

    private fun executeJson(method: String, path: String, body: Any?, bearer: String?): Any? {
        execute(method, path, body, bearer).use { response ->
            val raw = response.body.string()
            if (!response.isSuccessful) throw AdminHttpException(response.code, apiError(raw, response.code))
            if (raw.isBlank()) return null
            // The type is chosen from the first non-whitespace character. For example, " [1]"
            // becomes a JSONArray, "{...}" becomes a JSONObject, and "ok" is returned as a String.
            // A blank body gives null.
            return when (raw.trimStart().firstOrNull()) {
                '[' -> JSONArray(raw)
                '{' -> JSONObject(raw)
                else -> raw
            }
        }
    }

    /**
     * Error bodies are read as text only on failure. A success body is returned as raw bytes.
     */
    private fun executeBytes(method: String, path: String, bearer: String?): ByteArray {
        execute(method, path, null, bearer).use { response ->
            if (!response.isSuccessful) {
                val raw = response.body.string()
                throw AdminHttpException(response.code, apiError(raw, response.code))
            }
            return response.body.bytes()
        }
    }

    /**
     * Every request carries X-Device-Id and asks for JSON. The URL is serverUrl followed by path,
     * so paths must start with a slash.
     */
    private fun execute(method: String, path: String, body: Any?, bearer: String?): Response {
        if (serverUrl.isBlank()) throw IOException("Укажите адрес сервера")
        val requestBody = body?.toString()?.toRequestBody(jsonMediaType)
        val builder = Request.Builder()
            .url(serverUrl + path)
            .header("Accept", "application/json")
            .header("X-Device-Id", deviceId)
        // The Authorization header is omitted for a null or blank bearer, as in login and refresh.
        if (!bearer.isNullOrBlank()) builder.header("Authorization", "Bearer $bearer")
        // POST, PATCH and PUT get an empty body with no media type when none is given. DELETE may
        // send no body. Any other method throws IllegalStateException.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post(requestBody ?: ByteArray(0).toRequestBody(null))
            "PATCH" -> builder.patch(requestBody ?: ByteArray(0).toRequestBody(null))
            "PUT" -> builder.put(requestBody ?: ByteArray(0).toRequestBody(null))
            "DELETE" -> builder.delete(requestBody)
            else -> error("Неподдерживаемый метод")
        }
        // Blocking call; callers run it inside the withContext(Dispatchers.IO) blocks above. The
        // returned Response must be closed, which executeJson and executeBytes do with use.
        return client.newCall(builder.build()).execute()
    }

    private fun normalizeServerUrl(value: String): String {
        val trimmed = value.trim().trimEnd('/')
        require(trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            "Адрес должен начинаться с http:// или https://"
        }
        return trimmed
    }

    /**
     * Uses the JSON detail field when present. A string is returned as is, an array or object is
     * returned via toString, and a missing detail or non-JSON text gives the generic message with
     * the code. For example, {"detail":"Not found"} with 404 gives "Not found".
     */
    private fun apiError(text: String, code: Int): String {
        return runCatching {
            when (val detail = JSONObject(text).opt("detail")) {
                is String -> detail
                null -> "Сервер вернул ошибку $code"
                else -> detail.toString()
            }
        }.getOrElse { "Сервер вернул ошибку $code" }
    }

    /**
     * Stores the fields restoredSession later reads back. It runs after login and restoreAndCheck.
     */
    private fun saveUser(user: AdminUser) {
        preferences.edit()
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_USERNAME, user.username)
            .putString(KEY_FULL_NAME, user.fullName)
            .putString(KEY_ROLE, user.role)
            .putBoolean(KEY_ACTIVE, user.active)
            .apply()
    }

    /**
     * Creation sends prices inside the product body. Updates send them through a separate PUT in
     * updateProduct instead.
     */
    private fun toCreateJson(product: AdminProduct): JSONObject {
        return toBaseJson(product).put("prices", toPriceJson(product.prices))
    }

    private fun toUpdateJson(product: AdminProduct): JSONObject {
        return toBaseJson(product).put("active", product.active)
    }

    private fun toBaseJson(product: AdminProduct): JSONObject {
        return JSONObject()
            .put("sku", product.sku.trim())
            .put("name", product.name.trim())
            .put("description", product.description.trim())
            .put("tile_size_mm", product.tileSizeMm)
            .put("thickness_mm", product.thicknessMm)
            .put("texture", product.texture.trim())
            .put("color", product.color.trim())
            .put("lock_label", product.lockLabel.trim())
            .put("pack_pieces", product.packPieces)
            .put("weight_per_piece_kg", product.weightPerPieceKg)
            .put("volume_per_piece_m3", product.volumePerPieceM3)
            .put("image_url", product.imageUrl ?: JSONObject.NULL)
            .put("badge", product.badge ?: JSONObject.NULL)
    }

    /**
     * Tiers keep their list order. An empty list sends [].
     */
    private fun toPriceJson(tiers: List<AdminPriceTier>): JSONArray {
        return JSONArray().apply {
            tiers.forEach { tier ->
                put(
                    JSONObject()
                        .put("min_area_m2", tier.minAreaM2)
                        .put("price_rub_m2", tier.priceRubM2)
                )
            }
        }
    }

    private fun toCreateJson(promotion: AdminPromotion): JSONObject {
        return JSONObject()
            .put("title", promotion.title.trim())
            .put("description", promotion.description.trim())
            .put("kind", promotion.kind)
            .put("value", promotion.value ?: JSONObject.NULL)
            .put("product_id", promotion.productId ?: JSONObject.NULL)
            .put("starts_at", promotion.startsAt)
            .put("ends_at", promotion.endsAt)
            .put("active", promotion.active)
    }

    /**
     * Updates send exactly the same fields as creation, including active and both dates.
     */
    private fun toUpdateJson(promotion: AdminPromotion): JSONObject {
        return toCreateJson(promotion)
    }

    private fun objects(array: JSONArray): List<JSONObject> {
        // Each element must be a JSON object, because getJSONObject throws JSONException
        // otherwise.
        return List(array.length()) { index -> array.getJSONObject(index) }
    }

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_FULL_NAME = "full_name"
        const val KEY_ROLE = "role"
        const val KEY_ACTIVE = "active"
    }
}
