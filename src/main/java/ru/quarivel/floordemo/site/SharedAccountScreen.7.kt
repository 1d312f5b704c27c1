package ru.quarivel.floordemo.site

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SharedProductEditor(
    api: SharedSiteApi,
    source: JSONObject,
    colors: JSONObject,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // A blank or absent "id" means a new product. The null id picks create over update, sets the
    // title, and hides the gallery section.
    val id = source.optString("id").ifBlank { null }
    // Keyed on source, so a different product object rebuilds the map. Keys missing from the JSON
    // start as empty strings, because optString returns "" for them.
    val fields = remember(source) {
        mutableStateMapOf<String, String>().apply {
            listOf(
                "title", "description", "price", "sale_percent", "size", "thickness",
                "category", "color", "pieces_per_pack", "specifications", "how_to_buy", "video_urls",
                "unit", "badge", "variant_group", "order_days_min", "order_days_max",
                "stock_mode", "manual_stock",
            ).forEach { key -> put(key, source.optString(key)) }
        }
    }
    // Stays null unless a new main photo is picked. It goes to create or update as the image
    // argument.
    var mainImage by remember { mutableStateOf<Uri?>(null) }
    var gallery by remember { mutableStateOf(source.optJSONArray("gallery") ?: JSONArray()) }
    // Set to the picked content URI so the preview shows the local photo before it is saved.
    var mainUrl by remember { mutableStateOf(source.optString("main_image_url")) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Runs a background action while showing progress and any error message.
    fun run(block: suspend CoroutineScope.() -> Unit) {
        // runCatching makes sure busy is cleared even when the block throws. The old message is
        // cleared first, so only the latest error is shown.
        scope.launch {
            busy = true
            message = ""
            runCatching { block() }
                .onFailure { message = it.message ?: "Ошибка сохранения" }
            busy = false
        }
    }

    val mainPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            mainImage = uri
            mainUrl = uri.toString()
        }
    }
    // Gallery photos are only added to a saved product, so the picker does nothing without an id.
    // The gallery is replaced by the array the API returns.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && id != null) run { gallery = api.addProductPhoto(id, uri) }
    }

    val saveProduct = {
        run {
            val payload = JSONObject()
            fields.forEach { (key, value) -> payload.put(key, value) }
            // Looks up the hex for the chosen colour name. An unknown or empty name gives "",
            // since optString returns "" for a missing key.
            payload.put("color_hex", colors.optString(fields["color"].orEmpty()))
            if (id == null) api.createProduct(payload, mainImage) else api.updateProduct(id, payload, mainImage)
            // Reached only when create or update returned without throwing. On failure the editor
            // stays open and shows the error.
            onSaved()
        }
    }

    Column(Modifier.padding(16.dp).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(if (id == null) "Новый товар" else "Товар", style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onClose, enabled = !busy) { Text("Назад") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message, color = Color(0xFFFF8200))
        // weight(1f) gives the scrolling area the height left below the header, so the back button
        // stays in view.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SharedSiteImage(mainUrl, Modifier.fillMaxWidth().height(140.dp))
            if (api.canEdit) {
                OutlinedButton(onClick = { mainPicker.launch("image/*") }, enabled = !busy) { Text(if (id == null) "Выбрать главное фото" else "Заменить главное фото") }
            }
            // A linked map keeps insertion order, so the text fields appear in this order.
            val labels = linkedMapOf(
                "title" to "Название",
                "category" to "Категория",
                "description" to "Описание",
                "price" to "Базовая цена, ₽",
                "sale_percent" to "Скидка, %",
                "size" to "Размер, например 250x250",
                "thickness" to "Толщина, например 5 мм",
                "pieces_per_pack" to "Штук в упаковке",
                "unit" to "Единица: м² или шт.",
                "variant_group" to "Группа вариантов",
                "order_days_min" to "На заказ, от дней",
                "order_days_max" to "На заказ, до дней",
                "stock_mode" to "Остаток: auto или manual",
                "manual_stock" to "Остаток вручную",
                "badge" to "Плашка: Хит или Акция",
                "specifications" to "Характеристики",
                "how_to_buy" to "Как купить",
                "video_urls" to "Ссылки на видео, каждая с новой строки",
            )
            // Fields with a fixed set of values are edited with chips below.
            labels.filterKeys { it !in setOf("category", "unit", "badge", "stock_mode") }.forEach { (key, title) ->
                OutlinedTextField(
                    value = fields[key].orEmpty(),
                    onValueChange = { fields[key] = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = api.canEdit && !busy,
                    label = { Text(title) },
                )
            }
            // Chip group headings reuse the labels up to the first colon. For example, "Единица:
            // м² или шт." becomes "Единица", and "Категория" has no colon, so it stays whole. The
            // empty badge value matches a product with no badge. A stored value outside these
            // options leaves no chip selected.
            listOf(
                "category" to listOf(
                    "Модульная плитка ПВХ" to "Модульная плитка ПВХ",
                    "Модульные полы из резины" to "Модульные полы из резины",
                    "Грязезащитные покрытия" to "Грязезащитные покрытия",
                    "Уличные покрытия" to "Уличные покрытия",
                ),
                "unit" to listOf("м²" to "м²", "шт." to "шт."),
                "badge" to listOf("" to "Без плашки", "Хит" to "Хит", "Акция" to "Акция"),
                "stock_mode" to listOf("auto" to "Автоматически со склада", "manual" to "Остаток вручную"),
            ).forEach { (key, options) ->
                Text(labels.getValue(key).substringBefore(":"))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    options.forEach { (value, title) ->
                        FilterChip(selected = fields[key] == value, onClick = { fields[key] = value }, label = { Text(title) }, enabled = api.canEdit && !busy)
                    }
                }
            }
            Text("Цвет: ${fields["color"]}")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each key is a colour name and its value a hex string for parseColor. A string
                // that parseColor cannot read throws while this screen is composed.
                colors.keys().forEach { name ->
                    val hex = colors.getString(name)
                    FilterChip(
                        selected = fields["color"] == name,
                        onClick = { fields["color"] = name },
                        label = { Text(name) },
                        enabled = api.canEdit && !busy,
                        leadingIcon = { Box(Modifier.size(18.dp).background(Color(android.graphics.Color.parseColor(hex)))) },
                    )
                }
            }
            if (api.canEdit) {
                Button(saveProduct, Modifier.fillMaxWidth(), enabled = !busy) { Text("Сохранить") }
            }
            if (id != null) {
                Text("Дополнительные фотографии")
                if (api.canEdit) {
                    OutlinedButton(onClick = { galleryPicker.launch("image/*") }, enabled = !busy) { Text("＋ Добавить фотографии") }
                }
                repeat(gallery.length()) { index ->
                    val photo = gallery.getString(index)
                    SharedSiteImage(photo, Modifier.fillMaxWidth().height(120.dp))
                    if (api.canEdit) {
                        // The photo number shown is one more than the zero-based index. For
                        // example, index 0 shows "Удалить фото 1".
                        TextButton(onClick = { deleting = index }, enabled = !busy) { Text("Удалить фото ${index + 1}") }
                    }
                }
            }
        }
    }
}
