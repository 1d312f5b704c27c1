package ru.quarivel.floordemo.site

import java.io.IOException

/** Texts that sendRequest throws, so the account screen shows them as they are. */
internal object AccountMessages {
    fun server(message: String, code: Int): String = when {
        message.isNotBlank() -> message
        code == 401 -> "Сессия истекла. Войдите в аккаунт снова."
        code == 403 -> "Недостаточно прав для этого действия."
        code >= 500 -> "Сайт временно не отвечает ($code). Повторите позже."
        else -> "Сайт отклонил запрос ($code)."
    }

    fun connection(error: IOException): String =
        "Не удалось связаться с сайтом. Проверьте интернет и повторите." +
            (error.message?.let { " ($it)" } ?: "")
}
