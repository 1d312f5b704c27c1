/*
 * Connects the app to the shop site and turns its JSON answers into app state. Every call goes
 * through request, which runs sendRequest on the IO dispatcher with one shared OkHttpClient. Auth
 * calls store token and profile through saveSession, and refreshCatalog swaps DemoCatalog's
 * products and sets catalogStatus, which validateQuote later checks. The staff calls build JSON or
 * multipart bodies for product edits and photos. profile and catalogStatus are Compose state, so
 * screens reading them recompose on change, and each new instance becomes current.
 */
package ru.quarivel.floordemo.site

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.quarivel.floordemo.delivery.DeliveryCargoFactory
import ru.quarivel.floordemo.delivery.ServerDeliveryRates
import ru.quarivel.floordemo.model.CatalogColor
import ru.quarivel.floordemo.model.DeliveryOption
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorQuote
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.FloorTexture
import ru.quarivel.floordemo.model.Product
import ru.quarivel.floordemo.model.ProductBadge
import ru.quarivel.floordemo.model.ProductTier
import ru.quarivel.floordemo.model.VolumePrice

/** The staff catalogue as the product editor reloads it. */
class SiteAdminData(val products: List<JSONObject>)

/**
 * Client of the shop's site: account, the site's catalogue for the calculator, delivery rates and
 * the staff catalogue. The session is kept in SharedPreferences, so it survives a restart.
 */
class SharedSiteApi(context: Context) {
    /**
     * Only the application context is kept. It opens the preferences and, in imagePart, reads
     * picked images through its content resolver.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("quarivel_site", Context.MODE_PRIVATE)
    /**
     * One client serves every call, so the 12-second connect limit and the 30-second read and
     * write limits also bound photo uploads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Read from preferences once at construction. Unlike profile it is not Compose state, so a
     * change does not recompose anything.
     */
    var token: String? = preferences.getString(KEY_TOKEN, null)
        private set

    /**
     * The profile is stored as JSON text and parsed here. A stored value that is not a JSON object
     * makes the JSONObject constructor throw, failing construction.
     */
    var profile: JSONObject? by mutableStateOf(preferences.getString(KEY_PROFILE, null)?.let(::JSONObject))
        private set

    /**
     * Starts at the bundled text on every construction. validateQuote accepts quotes only after
     * refreshCatalog has set the text beginning with "Каталог сайта".
     */
    var catalogStatus: String by mutableStateOf(BUNDLED_STATUS)
        private set

    /**
     * Without a profile the role is null, which is not in the set, so the result is false.
     */
    val isStaff: Boolean
        get() = profile?.optString("role") in setOf("manager", "administrator")

    /**
     * An administrator can always edit, while a manager needs can_edit true. A manager with
     * can_edit false or missing, or any other role, gets false.
     */
    val canEdit: Boolean
        get() = profile?.optString("role") == "administrator" ||
            (profile?.optString("role") == "manager" && profile?.optBoolean("can_edit") == true)

    init {
        // Each construction overwrites current, so the last instance made is the one other code
        // reaches.
        current = this
    }

    private fun saveSession(newToken: String, user: JSONObject) {
        // apply writes to disk in the background while the fields below change at once, so the
        // in-memory session is current before the write lands.
        preferences.edit().putString(KEY_TOKEN, newToken).putString(KEY_PROFILE, user.toString()).apply()
        token = newToken
        profile = user
    }

    fun clearSession() {
        preferences.edit().remove(KEY_TOKEN).remove(KEY_PROFILE).apply()
        token = null
        profile = null
    }

    fun restoreCatalog() {
        // The bundled catalogue is put back first, so the status text and the products DemoCatalog
        // serves agree.
        DemoCatalog.resetToBundled()
        catalogStatus = BUNDLED_STATUS
    }

    /** A failed refresh: the calculator goes on with the bundled catalogue. */
    fun offline(error: Throwable) {
        restoreCatalog()
        // Overwrites the status restoreCatalog just set; a null message leaves the text ending
        // after the colon.
        catalogStatus = "Сайт недоступен, используется встроенный каталог: ${error.message.orEmpty()}"
    }

    /**
     * The single network path: sendRequest runs on Dispatchers.IO, and callers read its result as
     * a JSONObject.
     */
    private suspend fun request(path: String, method: String = "GET", json: JSONObject? = null, form: MultipartBody? = null) =
        withContext(Dispatchers.IO) { sendRequest(path, method, form, json, client) }

    suspend fun login(email: String, password: String) {
        // The email is trimmed but the password is sent exactly as typed.
        val json = request("/api/mobile/auth/login", "POST", JSONObject().put("email", email.trim()).put("password", password))
        saveSession(json.getString("token"), json.getJSONObject("user"))
    }

    /** Returns the site's text; a profile appears only when the site signs the new account in at once. */
    suspend fun register(name: String, email: String, password: String, confirmation: String): String {
        val body = JSONObject().put("name", name.trim()).put("email", email.trim())
            .put("password", password).put("password_confirmation", confirmation)
        val json = request("/api/mobile/auth/register", "POST", body)
        // A response without a token leaves any existing session unchanged, and only its message
        // is returned.
        if (json.optString("token").isNotBlank()) saveSession(json.getString("token"), json.getJSONObject("user"))
        return json.optString("message")
    }

    suspend fun logout() {
        request("/api/mobile/auth/logout", "POST", JSONObject())
        // Runs only after the request returns; if the request throws, the local token and profile
        // stay.
        clearSession()
    }

    suspend fun requestPasswordReset(email: String): String =
        request("/api/mobile/auth/forgot-password", "POST", JSONObject().put("email", email.trim())).optString("message")

    suspend fun resendVerification(email: String, password: String): String =
        request("/api/mobile/auth/resend-verification", "POST", JSONObject().put("email", email.trim()).put("password", password))
            .optString("message")

    /** Reloads the signed-in profile; without a session there is nothing to check. */
    suspend fun checkProfile() {
        // The token is captured first so saveSession stores the same token with the fresh profile.
        val session = token ?: return
        val user = request("/api/mobile/auth/profile").getJSONObject("user")
        saveSession(session, user)
    }

    suspend fun refreshCatalog() {
        val rows = request("/api/mobile/catalog").getJSONArray("data")
        // Every row is converted before replaceFromServer runs. A row that toProduct cannot read
        // throws and leaves DemoCatalog and catalogStatus as they were.
        DemoCatalog.replaceFromServer((0 until rows.length()).map { toProduct(rows.getJSONObject(it)) })
        catalogStatus = "Каталог сайта: ${rows.length()} позиций"
    }

    private fun toProduct(item: JSONObject): Product {
        // Every run of digits in size is taken, in order: "500x500" gives [500, 500]. The first is
        // the width and the second the length, which falls back to the width.
        val sizes = Regex("\\d+").findAll(item.optString("size")).map { it.value.toInt() }.toList()
        val width = sizes.firstOrNull() ?: 500
        val pitch = item.optInt("pitch_mm", width)
        // A missing pieces_per_pack defaults to 16 for 250 mm tiles and 4 otherwise; pitch
        // defaults to the width.
        val pieces = item.optInt("pieces_per_pack", if (width == 250) 16 else 4)
        // Colour is matched by label, ignoring case. No match leaves serverColor null and
        // catalogColor COLOR.
        val color = FloorColor.entries.firstOrNull { it.label.equals(item.optString("color"), true) }
        val tiers = item.optJSONArray("prices")
        // Pack area uses the pitch: 4 pieces at 500 mm give 4 × 0.5 × 0.5 = 1.0 m². With no price
        // tiers, a single tier from 0 m² is built from base_price less sale_percent; for example,
        // 1000 with 15 gives 850.
        return Product(
            id = item.getString("id"),
            title = item.getString("title"),
            outerWidthMm = width,
            outerLengthMm = sizes.getOrNull(1) ?: width,
            coveragePitchMm = pitch,
            thicknessMm = item.optString("thickness").replace(',', '.').let { Regex("[\\d.]+").find(it)?.value?.toDoubleOrNull() } ?: 5.0,
            packPieces = pieces,
            nominalPackAreaM2 = pieces * (pitch / 1000.0) * (pitch / 1000.0),
            demoPrices = tiers?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } }
                ?.map { VolumePrice(it.getDouble("from_m2"), it.getDouble("rub_per_m2")) }
                ?.takeIf { it.isNotEmpty() }
                ?: listOf(VolumePrice(0.0, item.optDouble("base_price", 0.0) * (100 - item.optInt("sale_percent", 0)) / 100)),
            densityKgM3 = item.optDouble("density_kg_m3", 1400.0),
            texture = FloorTexture.entries.firstOrNull { it.name == item.optString("texture") } ?: FloorTexture.RICE,
            tier = ProductTier.entries.firstOrNull { it.name == item.optString("tier") } ?: ProductTier.OPTIMAL,
            catalogColor = color?.let(DemoCatalog::catalogColorFor) ?: CatalogColor.COLOR,
            badge = when (item.optString("badge")) { "HIT" -> ProductBadge.HIT; "SALE" -> ProductBadge.ACTION; else -> ProductBadge.NONE },
            sourceUrl = "$BASE_URL/catalog/${item.getString("id")}",
            serverColor = color,
            serverFamily = item.optString("variant_group").takeIf { it.isNotBlank() && it != "null" },
            imageUrl = item.optString("image").takeIf { it.isNotBlank() }?.let(::productImageUrl),
        )
    }

    /** An order is priced only from the site's catalogue and a product that is still in it. */
    fun validateQuote(request: FloorRequest, quote: FloorQuote) {
        // Each check throws IllegalStateException with its text, in this order: catalogue source,
        // product still present by id, at least one piece to buy.
        check(catalogStatus.startsWith("Каталог сайта")) { "Обновите каталог сайта: расчёт сделан по встроенному каталогу" }
        check(DemoCatalog.products.any { it.id == request.product.id }) { "Товара «${request.product.title}» нет в каталоге сайта" }
        check(quote.purchasePieces > 0) { "В расчёте нет плитки к покупке" }
    }

    suspend fun deliveryRates(city: String, quote: FloorQuote): ServerDeliveryRates {
        val cargo = DeliveryCargoFactory.from(quote)
        // The cargo's places, weight, volume and dimensions come from DeliveryCargoFactory and are
        // sent with the city.
        val body = JSONObject().put("city", city).put("places", cargo.places)
            .put("weight_kg", cargo.totalWeightKg).put("volume_m3", cargo.totalVolumeM3)
            .put("length_m", cargo.lengthM).put("width_m", cargo.widthM).put("height_m", cargo.heightM)
        val json = request("/api/mobile/delivery/rates", "POST", body)
        val rates = json.getJSONArray("rates")
        // A missing price_rub reads as NaN and becomes null, a blank period becomes null, and each
        // option is marked live.
        val options = (0 until rates.length()).map { rates.getJSONObject(it) }.map { rate ->
            DeliveryOption(
                carrier = rate.getString("carrier"),
                priceRub = rate.optDouble("price_rub").takeUnless(Double::isNaN),
                period = rate.optString("period").takeIf(String::isNotBlank),
                live = true,
                note = rate.optString("note"),
                details = rate.optJSONArray("details")?.strings().orEmpty(),
            )
        }
        // Options are sorted with DeliveryRateComparator; a missing unavailable array gives an
        // empty list.
        return ServerDeliveryRates(options.sortedWith(DeliveryRateComparator()), json.optJSONArray("unavailable")?.strings().orEmpty())
    }

    /** The one-time ticket and the address SharedWebAccountScreen posts it to. */
    suspend fun webAccountSession(): JSONObject = request("/api/mobile/account/ticket", "POST", JSONObject())

    suspend fun staffProducts(): JSONObject = request("/api/mobile/staff/products")

    /**
     * Each product stays a raw JSONObject, in the order the site sent it.
     */
    suspend fun loadAdminData(): SiteAdminData {
        val rows = staffProducts().getJSONArray("data")
        return SiteAdminData((0 until rows.length()).map { rows.getJSONObject(it) })
    }

    /**
     * Copies every field as a string and adds color_hex when colors has a key equal to the chosen
     * color. For example, color "Серый" with colors {"Серый": "#808080"} adds color_hex "#808080".
     */
    private fun payload(fields: Map<String, String>, colors: JSONObject) = JSONObject().apply {
        fields.forEach { (key, value) -> put(key, value) }
        val color = fields["color"].orEmpty()
        if (colors.has(color)) put("color_hex", colors.getString(color))
    }

    private fun imagePart(form: MultipartBody.Builder, name: String, uri: Uri): MultipartBody.Builder {
        // The MIME type falls back to image/jpeg when the resolver gives none.
        val type = appContext.contentResolver.getType(uri) ?: "image/jpeg"
        // The whole image is read into memory; a null stream from the resolver makes !! throw.
        val bytes = appContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The file name is the Uri's last path segment, or "photo" if there is none; the same
        // builder is returned for chaining.
        return form.addFormDataPart(name, uri.lastPathSegment ?: "photo", bytes.toRequestBody(type.toMediaType()))
    }

    suspend fun createProduct(fields: Map<String, String>, colors: JSONObject, image: Uri): JSONObject {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        val data = payload(fields, colors)
        // All payload values are strings, so each becomes a text part before the required image
        // part is added.
        data.keys().forEach { form.addFormDataPart(it, data.getString(it)) }
        return request("/api/mobile/staff/products", "POST", form = imagePart(form, "image", image).build()).getJSONObject("data")
    }

    suspend fun saveProduct(id: String, fields: Map<String, String>, colors: JSONObject) {
        saveProduct(id, payload(fields, colors), null)
    }

    suspend fun saveProduct(id: String, payload: JSONObject, image: Uri?) {
        // The PATCH comes first, and an image is uploaded only after it succeeds, so a failed
        // upload leaves the text changes saved.
        request("/api/mobile/staff/products/$id", "PATCH", payload)
        if (image != null) uploadImage(id, "images/image", image)
    }

    suspend fun archiveProduct(id: String) {
        request("/api/mobile/staff/products/$id/archive", "POST", JSONObject())
    }

    /** path is under the product, e.g. "images/image" for the main photo; its last segment names the file field. */
    suspend fun uploadImage(id: String, path: String, image: Uri) {
        // The form field is the path's last segment: "images/image" gives "image".
        val form = imagePart(MultipartBody.Builder().setType(MultipartBody.FORM), path.substringAfterLast('/'), image)
        request("/api/mobile/staff/products/$id/$path", "POST", form = form.build())
    }

    suspend fun uploadGallery(id: String, images: List<Uri>) {
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
        // All images go in one request as repeated images[] parts, in list order.
        images.forEach { imagePart(form, "images[]", it) }
        request("/api/mobile/staff/products/$id/images", "POST", form = form.build())
    }

    suspend fun uploadPhotos(id: String, images: List<Uri>, main: Boolean = false) {
        // With main set only the first image is sent, and an empty list makes first() throw.
        if (main) uploadImage(id, "images/image", images.first()) else uploadGallery(id, images)
    }

    suspend fun deletePhoto(id: String, index: Int) {
        request("/api/mobile/staff/products/$id/images/$index", "DELETE")
    }

    suspend fun deleteGallery(id: String, index: Int): SiteAdminData {
        deletePhoto(id, index)
        // The list is reloaded only after the delete succeeds, so callers get the site's products
        // as they stand after it.
        return loadAdminData()
    }

    /** A product that is not created yet has no photos on the site, so only the list is reloaded. */
    suspend fun deleteGalleryByUrl(index: Int): SiteAdminData = loadAdminData()

    fun productImageUrl(path: String): String = siteUrl(path)

    companion object {
        /** The instance in use, for code that has no access to the screen's one (the order mail). */
        @Volatile
        var current: SharedSiteApi? = null
            // Set only by init, so outside code can read it but not replace it.
            private set

        private const val KEY_TOKEN = "token"
        private const val KEY_PROFILE = "profile"
        private const val BUNDLED_STATUS = "Встроенный каталог приложения"
    }
}

internal const val BASE_URL = "https://site.example"

/** Site paths such as /storage/... become full addresses; full and local (content:) addresses stay. */
internal fun siteUrl(path: String): String = if (path.contains("://") || path.startsWith("content:")) path else "$BASE_URL/${path.trimStart('/')}"
