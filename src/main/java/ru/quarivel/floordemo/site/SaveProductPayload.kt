package ru.quarivel.floordemo.site

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

suspend fun saveProductPayload(
    fields: SnapshotStateMap<String, String>,
    colors: JSONObject,
    api: SharedSiteApi,
    id: String,
    onSaved: () -> Unit,
    mainImage: MutableState<Uri?>,
) {
    val payload = JSONObject()
    for ((key, value) in fields) {
        // Blank values are left out: a name "A" and badge " " put only name here.
        if (value.isNotBlank()) payload.put(key, value)
    }
    // An empty badge is sent as an explicit null so it gets cleared
    if (fields["badge"].isNullOrBlank()) payload.put("badge", JSONObject.NULL)
    // These text fields are always sent, even empty, so they can be cleared
    listOf("description", "specifications", "how_to_buy", "video_urls", "variant_group").forEach {
        payload.put(it, fields[it].orEmpty())
    }
    val selectedColor = fields["color"].orEmpty()
    // color_hex is sent only when the chosen color is a key in colors.
    if (colors.has(selectedColor)) payload.put("color_hex", colors.getString(selectedColor))
    api.saveProduct(id, payload, mainImage.value)
    // Runs only after saveProduct returns without throwing.
    onSaved()
}
