/*
 * Function object that returns an audit entry's id unchanged.
 */
package ru.quarivel.floordemo.admin

internal object AuditEntryIdGetter : (AdminAuditEntry) -> String {
    override fun invoke(entry: AdminAuditEntry): String = entry.id
}
