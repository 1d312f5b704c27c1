/*
 * Enumerates the room outline shapes on offer, each holding its display text.
 */
package ru.quarivel.floordemo.model

enum class RoomShape(
    val label: String
) {
    RECTANGLE(
        label = "Прямоугольник"
    ),
    L_SHAPE(
        label = "Г-образная"
    ),
    U_SHAPE(
        label = "П-образная"
    ),
    T_SHAPE(
        label = "Т-образная"
    ),
    /**
     * CUSTOM covers outlines with projections and cutouts that the fixed shapes don't match.
     */
    CUSTOM(
        label = "С выступами и вырезами"
    )
}
