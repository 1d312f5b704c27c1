package ru.quarivel.floordemo.site

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Редактор товара: главное фото, галерея и их обновление с сервера. */
@Composable
fun SharedProductEditor(api: SharedSiteApi, id: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mainImage by remember { mutableStateOf<Uri?>(null) }
    var gallery by remember { mutableStateOf(JSONArray()) }
    var mainUrl by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<Int?>(null) }

    // Запускает действие в фоне: пока оно идёт, экран занят; текст ошибки уходит в message.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                action()
            } catch (e: Exception) {
                message = e.message ?: "\u041e\u0448\u0438\u0431\u043a\u0430"
            } finally {
                // The finally block clears busy even when the action throws, so the back button is
                // not blocked after a failure.
                busy = false
            }
        }
    }

    // Перечитывает список товаров и берёт из записи с этим id галерею и главное фото.
    suspend fun refreshPhotos() {
        // getJSONArray throws when the response has no "data" array, and that error goes to the
        // caller.
        val rows = api.staffProducts().getJSONArray("data")
        val product = (0 until rows.length())
            .map { rows.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
        // When no row has this id, the gallery and main photo keep their previous values.
        if (product != null) {
            // A product without a gallery gets an empty array, so gallery is never null.
            gallery = product.optJSONArray("gallery") ?: JSONArray()
            mainUrl = product.optString("image")
        }
    }

    // Закрыть нельзя, пока выполняется действие.
    BackHandler(onBack = {
        if (!busy) onClose()
    })
}
