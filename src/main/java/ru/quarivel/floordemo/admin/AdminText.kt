package ru.quarivel.floordemo.admin

import org.json.JSONException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The server's own text (its "detail") is shown as is; network failures get a plain Russian text.
 */
fun Throwable.friendlyError(): String = when (this) {
    is AdminHttpException -> message
    is UnknownHostException -> "Сервер не найден. Проверьте адрес."
    is ConnectException -> "Не удалось подключиться к серверу"
    is SocketTimeoutException -> "Сервер не ответил вовремя"
    is JSONException -> "Сервер вернул неожиданный ответ"
    else -> message?.takeIf { it.isNotBlank() } ?: "Что-то пошло не так"
}

@JvmName("friendlyErrorOf")
fun friendlyError(error: Throwable): String = error.friendlyError()

/**
 * Whole numbers lose their ".0"; others keep up to three decimals with a comma.
 */
fun formatNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString()
    else "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.').replace('.', ',')

/**
 * A date-time is shown in the device's zone as dd.MM.yyyy HH:mm, a plain yyyy-MM-dd date as
 * dd.MM.yyyy; anything else is returned unchanged.
 */
fun String.formatDate(): String {
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(this) }.getOrNull()
        ?.let { return SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(it) }
    if (length < 10 || this[4] != '-' || this[7] != '-') return this
    return "${substring(8, 10)}.${substring(5, 7)}.${substring(0, 4)}"
}

@JvmName("formatDateOf")
fun formatDate(text: String): String = text.formatDate()

fun promotionKindTitle(kind: String): String = when (kind) {
    "percent" -> "Скидка, %"
    "fixed" -> "Скидка, ₽ за м²"
    "gift" -> "Подарок"
    else -> kind
}

fun actionTitle(action: String): String = when (action) {
    "auth.login" -> "Вход"
    "auth.logout" -> "Выход"
    "user.create" -> "Новый сотрудник"
    "user.update" -> "Сотрудник изменён"
    "product.create" -> "Новый товар"
    "product.update" -> "Товар изменён"
    "product.prices" -> "Цены изменены"
    "product.archive" -> "Товар в архиве"
    "stock.set" -> "Остаток изменён"
    "promotion.create" -> "Новая акция"
    "promotion.update" -> "Акция изменена"
    "promotion.archive" -> "Акция завершена"
    else -> action
}

private val auditEntityTitles = mapOf(
    "session" to "Сеанс",
    "user" to "Сотрудник",
    "product" to "Товар",
    "stock" to "Остаток",
    "promotion" to "Акция",
)

private val auditDetailTitles = mapOf(
    "username" to "логин",
    "role" to "роль",
    "active" to "активен",
    "sku" to "артикул",
    "name" to "название",
    "title" to "название",
    "warehouse" to "склад",
    "product" to "товар",
    "quantity_pieces" to "количество",
    "reserved_pieces" to "резерв",
    "reason" to "причина",
    "changes" to "изменено",
)

/**
 * The entity's kind followed by every detail the server logged, in the order it sent them.
 */
fun AdminAuditEntry.auditDescription(): String =
    (listOf(auditEntityTitles[entityType] ?: entityType) +
        details.keys().asSequence().map { "${auditDetailTitles[it] ?: it}: ${details.opt(it)}" })
        .joinToString(" · ")
