/*
 * Lists the floor patterns a user can pick, each paired with the Russian label to display; the
 * shown code attaches no drawing logic.
 */
package ru.quarivel.floordemo.model

enum class FloorPattern(val label: String) {
    SOLID("Однотонный"),
    CHECKER("Шахматка"),
    BORDER("Рамка"),
    DOUBLE_BORDER("Двойная рамка"),
    CENTER_FIELD("Центральное поле"),
    PARKING_ZONE("Парковочная зона"),
    STRIPES("Полосы"),
    CENTER_STRIPE("Центральная полоса"),
    WHEEL_TRACKS("Две направляющие"),
    BORDER_DIVIDERS("Периметр + разделители"),
    ZONE_GRID("Сетка зон"),
    SPLIT_HALF("Разделение 50/50"),
    WORK_ZONE("Рабочая зона"),
    WALKWAY("Пешеходная дорожка"),
    SAFETY_BORDER("Зона безопасности"),
    /**
     * TEMPLATE is labelled as a ready-made design, while CUSTOM is labelled as the user's own
     * design.
     */
    TEMPLATE("Готовый дизайн"),
    CUSTOM("Свой дизайн")
}
