/*
 * An IOException subtype that carries only a message and is visible within its module.
 */
package ru.quarivel.floordemo.delivery

import java.io.IOException

internal class TransientKitException(message: String) : IOException(message)
