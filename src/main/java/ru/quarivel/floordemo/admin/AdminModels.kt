/*
 * Extension functions that turn parsed JSON objects into admin model instances, one converter per
 * model type. Fields read with get* throw JSONException when missing or mistyped, while opt* reads
 * fall back to defaults. Text fields that may be absent go through nullableString.
 */
package ru.quarivel.floordemo.admin

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true for both a missing key and JSON null; otherwise blank text such as "" or "  "
 * also becomes null.
 */
fun JSONObject.nullableString(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

fun JSONObject.toAdminUser() = AdminUser(
    getString("id"),
    getString("username"),
    getString("full_name"),
    getString("role"),
    optBoolean("active", true)
)

fun JSONObject.toAdminProduct(): AdminProduct {
    // A missing prices array yields an empty tier list rather than an exception.
    val pricesJson = optJSONArray("prices") ?: JSONArray()
    return AdminProduct(
        getString("id"),
        getString("sku"),
        getString("name"),
        optString("description"),
        getInt("tile_size_mm"),
        getDouble("thickness_mm"),
        getString("texture"),
        getString("color"),
        optString("lock_label", "Открытый замок"),
        optInt("pack_pieces", 1),
        optDouble("weight_per_piece_kg", 0.0),
        optDouble("volume_per_piece_m3", 0.0),
        nullableString("image_url"),
        nullableString("badge"),
        optBoolean("active", true),
        optInt("version", 1),
        List(pricesJson.length()) { index ->
            pricesJson.getJSONObject(index).let {
                // A tier without an id gets an empty string from optString, but missing
                // min_area_m2 or price_rub_m2 throws.
                AdminPriceTier(it.optString("id"), it.getDouble("min_area_m2"), it.getDouble("price_rub_m2"))
            }
        }
    )
}

fun JSONObject.toAdminWarehouse() = AdminWarehouse(
    getString("id"),
    getString("name"),
    optBoolean("active", true)
)

fun JSONObject.toAdminStock() = AdminStock(
    getString("id"),
    getString("warehouse_id"),
    getString("product_id"),
    getInt("quantity_pieces"),
    getInt("reserved_pieces"),
    getInt("available_pieces"),
    getInt("version"),
    nullableString("updated_by"),
    optString("updated_at")
)

/**
 * A null or absent value maps to null; otherwise getDouble requires a number or numeric string.
 */
fun JSONObject.toAdminPromotion() = AdminPromotion(
    getString("id"),
    getString("title"),
    optString("description"),
    getString("kind"),
    if (isNull("value")) null else getDouble("value"),
    nullableString("product_id"),
    getString("starts_at"),
    getString("ends_at"),
    optBoolean("active", true)
)

/**
 * Missing details become an empty object, so consumers never see null here.
 */
fun JSONObject.toAdminAuditEntry() = AdminAuditEntry(
    getString("id"),
    nullableString("actor_name"),
    getString("action"),
    getString("entity_type"),
    getString("entity_id"),
    optJSONObject("details") ?: JSONObject(),
    nullableString("device_id"),
    nullableString("client_ip"),
    getString("created_at")
)
