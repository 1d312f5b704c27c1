/*
 * IOException carrying an HTTP status code alongside its message, so callers can branch on the
 * code.
 */
package ru.quarivel.floordemo.admin

import java.io.IOException

class AdminHttpException(val code: Int, override val message: String) : IOException(message)
