/*
 * Extra keys: the payload arrives under INPUT, and the edited result returns under RESULT.
 */
package ru.quarivel.geometryeditor

object GeometryEditorContract {
    const val EXTRA_INPUT = "ru.quarivel.geometryeditor.INPUT"
    const val EXTRA_RESULT = "ru.quarivel.geometryeditor.RESULT"
}
