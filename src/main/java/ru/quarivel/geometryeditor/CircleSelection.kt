/*
 * Wraps one id, so two selections are equal exactly when their ids match.
 */
package ru.quarivel.geometryeditor

internal data class CircleSelection(
    val id: Long,
)
