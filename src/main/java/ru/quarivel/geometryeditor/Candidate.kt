package ru.quarivel.geometryeditor

/**
 * Pairs a selection with its distance. Equality compares both fields.
 */
private data class Candidate(val distance: Double, val selection: Selection)
