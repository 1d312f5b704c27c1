package ru.quarivel.floordemo.site

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun SharedProductEditor(
    api: SharedSiteApi,
    source: JSONObject,
    colors: JSONObject,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // A blank or missing id marks a new product; this switches the editor between create and edit
    // mode throughout.
    val id = source.optString("id").takeIf { it.isNotBlank() }
    // Keyed on source, so passing a different product object rebuilds the field map from scratch.
    val fields = remember(source) {
        mutableStateMapOf<String, String>().apply {
            listOf("title", "category", "description", "size", "thickness", "color", "unit", "variant_group", "specifications", "how_to_buy").forEach { key ->
                this[key] = source.optString(key).takeUnless { it == "null" }.orEmpty()
            }
            // Prefers base_price, then price, then 0.0; stored as Double text, e.g. "0.0" or
            // "1250.0".
            this["price"] = source.optDouble("base_price", source.optDouble("price", 0.0)).toString()
            this["sale_percent"] = source.optInt("sale_percent", 0).toString()
            // Pack size defaults to 16 pieces for 250-sized tiles, 4 otherwise
            val parsedSize = Regex("\\d+").find(source.optString("size"))?.value?.toIntOrNull()
            // New products start with an empty pack count; the 250-size rule only applies to
            // existing products that lack pieces_per_pack.
            this["pieces_per_pack"] = if (id == null) "" else source.optInt("pieces_per_pack", if (parsedSize == 250) 16 else 4).toString()
            this["order_days_min"] = source.optInt("order_days_min", 3).toString()
            this["order_days_max"] = source.optInt("order_days_max", 10).toString()
            this["stock_mode"] = source.optString("stock_mode", "auto")
            this["manual_stock"] = source.optInt("manual_stock", 0).toString()
            this["badge"] = source.optString("badge").takeUnless { it == "null" }.orEmpty()
            // These category and unit defaults fill in only when the source has none, so existing
            // values are kept.
            if (this["category"].isNullOrBlank()) this["category"] = "Модульная плитка ПВХ"
            if (this["unit"].isNullOrBlank()) this["unit"] = "м²"
            val videosJson = source.optJSONArray("videos")
            // Video URLs are edited as one multi-line field, one URL per line.
            this["video_urls"] = videosJson?.let { array -> (0 until array.length()).joinToString("\n") { index -> array.getString(index) } }.orEmpty()
        }
    }
    var mainImage by remember { mutableStateOf<Uri?>(null) }
    var gallery by remember { mutableStateOf(source.optJSONArray("gallery") ?: JSONArray()) }
    var mainUrl by remember { mutableStateOf(source.optString("image")) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    // Runs a server action in the background while the editor is marked busy
    fun run(action: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                action()
            } catch (error: Exception) {
                message = error.message.orEmpty()
            } finally {
                busy = false
            }
        }
    }

    // A null uri means the picker was cancelled. For a new product the image is only held locally
    // until Create; an existing product uploads it at once.
    val mainPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        if (id == null) {
            mainImage = uri
            message = "Главное фото выбрано"
        } else {
            run {
                api.uploadImage(id, "images/image", uri)
                // Reloads the admin data to get the server's image and gallery paths. If the
                // product isn't found, the current values are kept.
                val refreshed = api.loadAdminData().products.firstOrNull { it.optString("id") == id }
                gallery = refreshed?.optJSONArray("gallery") ?: gallery
                mainUrl = refreshed?.optString("image") ?: mainUrl
                message = "Главное фото обновлено"
            }
        }
    }
    // Gallery uploads need a product id, so new products can't add to the gallery, and an empty
    // selection does nothing.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (id != null && uris.isNotEmpty()) {
            run {
                api.uploadGallery(id, uris)
                val refreshed = api.loadAdminData().products.firstOrNull { it.optString("id") == id }
                gallery = refreshed?.optJSONArray("gallery") ?: gallery
                mainUrl = refreshed?.optString("image") ?: mainUrl
                message = "Галерея дополнена"
            }
        }
    }
    // Closing is ignored while an action is running.
    Dialog(onDismissRequest = { if (!busy) onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(if (id == null) "Новая позиция" else "Редактирование", fontSize = 22.sp, fontWeight = FontWeight.Black)
                        TextButton(onClick = { if (!busy) onClose() }) { Text("Закрыть") }
                    }
                    if (id == null) Text("Полная карточка товара. Создание запустится после выбора главного фото.", fontWeight = FontWeight.SemiBold)
                    if (message.isNotBlank()) Text(message, fontWeight = FontWeight.Bold)
                }
                item { field("Название", "title", fields) }
                item { PriceStepperField(amount = fields["price"].orEmpty(), onChange = { fields["price"] = it }) }
                // A stray "%" is stripped before parsing; unparsable text counts as 0.
                item { SaleStepperField(percent = fields["sale_percent"].orEmpty().replace("%", "").toIntOrNull() ?: 0, onChange = { fields["sale_percent"] = it.toString() }) }
                item { CategorySelector(fields["category"].orEmpty(), { fields["category"] = it }) }
                item { field("Единица продажи", "unit", fields) }
                item { PieceCounterField(fields["pieces_per_pack"].orEmpty(), { fields["pieces_per_pack"] = it }) }
                item { OrderDaysSelector(minDays = fields["order_days_min"]?.toIntOrNull(), maxDays = fields["order_days_max"]?.toIntOrNull(), onChangeMin = { fields["order_days_min"] = it }, onChangeMax = { fields["order_days_max"] = it }) }
                item { StockModeSelector(fields["stock_mode"].orEmpty().ifBlank { "auto" }, { fields["stock_mode"] = it }) }
                // The counter is shown only in manual mode, but manual_stock stays in fields
                // either way.
                if (fields["stock_mode"] == "manual") {
                    item { CounterField(fields["manual_stock"]?.toIntOrNull() ?: 0, "На складе", { fields["manual_stock"] = it.toString() }) }
                }
                item { EditorBadgeSelector(fields["badge"].orEmpty(), { fields["badge"] = it }) }
                item { field("Цвет", "color", fields) }
                item { field("Размеры", "size", fields) }
                item { field("Толщина", "thickness", fields) }
                item { field("Тип породы/группа", "variant_group", fields) }
                item { field("Описание", "description", fields, true) }
                item { field("Спецификации", "specifications", fields, true) }
                item { field("Как купить", "how_to_buy", fields, true) }
                item { field("YouTube ссылки", "video_urls", fields, true) }
                item {
                    Text("Главное фото", fontWeight = FontWeight.Bold)
                    // A freshly picked local image takes precedence over the server URL; a blank
                    // URL shows no preview.
                    val model = mainImage ?: if (mainUrl.isNotBlank()) api.productImageUrl(mainUrl) else null
                    model?.let { AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(190.dp)) }
                    Button(onClick = { mainPicker.launch("image/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(if (id == null) "Выбрать главное фото" else "Заменить главное фото") }
                }
                if (id != null) item { Button(onClick = { galleryPicker.launch("image/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Добавить в галерею") } }
                // The gallery is shown newest first, and each path is its item key, so paths must
                // be distinct. The delete index is mapped back to stored order: with 3 images,
                // displayed index 0 becomes 2.
                itemsIndexed(gallery.strings().reversed(), key = { _, value -> value }) { index, imagePath ->
                    GalleryImagePreview(
                        model = api.productImageUrl(imagePath),
                        enabled = !busy,
                        onDelete = { deleting = gallery.length() - 1 - index },
                    )
                }
                item {
                    if (id == null) {
                        // Create needs both a picked main image and a non-blank title; the click
                        // guard repeats the image check.
                        Button(
                            onClick = {
                                val uri = mainImage ?: return@Button
                                run {
                                    val created = api.createProduct(fields, colors, uri)
                                    // onSaved runs before the success message, and only if
                                    // creation didn't throw.
                                    onSaved()
                                    message = "Позиция создана, ID ${created.optString("id")}"
                                }
                            },
                            enabled = !busy && mainImage != null && fields["title"].orEmpty().isNotBlank(),
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                        ) { Text("Создать") }
                    } else {
                        Button(
                            onClick = {
                                run {
                                    api.saveProduct(id, fields, colors)
                                    onSaved()
                                    message = "Изменения сохранены"
                                }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                        ) { Text("Сохранить") }
                    }
                }
            }
        }
    }
    // deleting holds the index in stored (not displayed) gallery order.
    deleting?.let { index ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = null
                        run {
                            val admin = if (id == null) {
                                api.deleteGalleryByUrl(index)
                            } else {
                                api.deleteGallery(id, index)
                            }
                            val refreshed = id?.let { productId ->
                                admin.products.firstOrNull { it.optString("id") == productId }
                            }
                            // The gallery is replaced from the returned admin data and becomes
                            // empty when the product isn't in it.
                            gallery = refreshed?.optJSONArray("gallery") ?: JSONArray()
                            // The main image is refreshed too, because the server response may
                            // change it.
                            if (id != null) mainUrl = refreshed?.optString("image").orEmpty()
                            message = "Фото удалено"
                        }
                    },
                ) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Отмена") } },
            title = { Text("Удалить фото?") },
        )
    }
}

@Composable
private fun EditorBadgeSelector(value: String, onChange: (String) -> Unit) {
    FormSectionTitle("Бейдж")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank value means no badge; otherwise one of the codes NEW, HIT or SALE is stored.
        EditorBadgeOption("Без бейджа", value.isBlank()) { onChange("") }
        EditorBadgeOption("Новинка", value == "NEW") { onChange("NEW") }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        EditorBadgeOption("Хит", value == "HIT") { onChange("HIT") }
        EditorBadgeOption("Скидка", value == "SALE") { onChange("SALE") }
    }
}

/**
 * weight(1f) gives each chip an equal share of the row, which is why this is a RowScope extension.
 */
@Composable
private fun RowScope.EditorBadgeOption(label: String, selected: Boolean, onClick: () -> Unit) = FilterChip(
    selected = selected,
    onClick = onClick,
    label = { Text(label, maxLines = 1) },
    modifier = Modifier.weight(1f),
)

@Composable
private fun GalleryImagePreview(
    model: String,
    enabled: Boolean,
    onDelete: () -> Unit,
) {
    // The preview fills the width but never grows past 280dp.
    Column(Modifier.widthIn(max = 280.dp).fillMaxWidth()) {
        AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxWidth().height(180.dp), contentScale = ContentScale.Crop)
        TextButton(onDelete, Modifier.fillMaxWidth(), enabled = enabled) { Text("Удалить фото") }
    }
}

/**
 * Binds a text field directly to one key of the shared map. Multi-line fields show at least 3
 * lines.
 */
@Composable
private fun field(label: String, key: String, fields: MutableMap<String, String>, multi: Boolean = false) =
    OutlinedTextField(
        value = fields[key].orEmpty(), onValueChange = { fields[key] = it }, label = { Text(label) },
        modifier = Modifier.fillMaxWidth(), singleLine = !multi, minLines = if (multi) 3 else 1,
    )
