/*
 * Immutable record of one admin audit log entry, holding who acted, on which entity, from where,
 * and free-form JSON details.
 */
package ru.quarivel.floordemo.admin

import org.json.JSONObject

data class AdminAuditEntry(
    val id: String,
    val actorName: String?,
    val action: String,
    val entityType: String,
    val entityId: String,
    val details: JSONObject,
    val deviceId: String?,
    val clientIp: String?,
    val createdAt: String
)
