/*
 * Deletes one product photo by index, then reloads the gallery and main image URL.
 */
package ru.quarivel.floordemo.site

import androidx.compose.runtime.MutableState
import org.json.JSONArray

suspend fun deletePhotoAndRefresh(
    api: SharedSiteApi,
    id: String?,
    index: Int,
    gallery: MutableState<JSONArray>,
    mainUrl: MutableState<String>,
    message: MutableState<String>,
) {
    // A null id throws here, before any request or state change.
    api.deletePhoto(id!!, index)
    refreshPhotos(api, id, gallery, mainUrl)
    message.value = "Фотография удалена"
}
