/*
 * Wraps a floor pattern with an optional design template for one picker entry.
 */
package ru.quarivel.floordemo

import ru.quarivel.floordemo.model.FloorDesignTemplate
import ru.quarivel.floordemo.model.FloorPattern

data class PatternPickerChoice(
    val pattern: FloorPattern,
    val template: FloorDesignTemplate? = null,
) {
    /**
     * Uses the template's label when a template is set, otherwise the pattern's own label.
     */
    val label: String get() = template?.label ?: pattern.label
}
