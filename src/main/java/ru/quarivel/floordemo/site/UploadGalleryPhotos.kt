/*
 * Uploads the chosen images for a product, then reloads the gallery and main image URL and sets a
 * confirmation message.
 */
package ru.quarivel.floordemo.site

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONArray

suspend fun uploadGalleryPhotos(
    api: SharedSiteApi,
    id: String,
    images: List<Uri>,
    gallery: MutableState<JSONArray>,
    mainUrl: MutableState<String>,
    message: MutableState<String>,
) {
    api.uploadPhotos(id, images)
    // Runs only if the upload returns without throwing.
    refreshPhotos(api, id, gallery, mainUrl)
    message.value = "Фотографии добавлены"
}
