/*
 * Lists admin tabs in declaration order, each with a Russian display title.
 */
package ru.quarivel.floordemo.admin

enum class AdminTab(val title: String) {
    STOCK("Остатки"),
    PRODUCTS("Товары"),
    PROMOTIONS("Акции"),
    AUDIT("История"),
    USERS("Сотрудники"),
}
