/*
 * Two-value flag choosing whether a shape operation adds or cuts.
 */
package ru.quarivel.geometryeditor

enum class BooleanOperation {
    ADD,
    CUT,
}
