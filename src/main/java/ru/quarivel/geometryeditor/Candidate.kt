/*
 * Pairs a selection with its distance; as a data class, equality compares both.
 */
package ru.quarivel.geometryeditor

internal data class Candidate(val distance: Double, val selection: Selection)
