package com.talsatix.shared.account

import com.talsatix.shared.auth.DeviceWire
import com.talsatix.shared.library.rfc3339Ms
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.OutboxRequests
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Sessions & devices wire layer: the device list read and the two revocations.
 */

private const val BASE = "/api/v2/user/devices"
/**
 * Ids that are empty or longer than this make parseDevices drop the whole row.
 */
private const val MAX_ID = 128

fun devicesRequest(account: AccountId): SyncRequest =
    SyncRequest(account, "GET", BASE, null, null, true)

/**
 * Revoke one device: DELETE {base}/{id}. The id is encoded as a single path
 * segment, never sent raw.
 */
fun revokeDeviceRequest(account: AccountId, id: String): SyncRequest =
    SyncRequest(account, "DELETE", "$BASE/" + OutboxRequests.segment(id), null, null, true)

/**
 * Revoke all other devices: DELETE {base}.
 */
fun revokeOthersRequest(account: AccountId): SyncRequest =
    SyncRequest(account, "DELETE", BASE, null, null, true)

/**
 * A parse error and valid JSON that is not an object (an array, string or number) both give null.
 */
private fun root(body: String): JsonObject? =
    try {
        val e = Json.parseToJsonElement(body)
        if (e is JsonObject) e else null
    } catch (_: Exception) {
        null
    }

/**
 * Only string primitives count. A number, boolean, JSON null, array or object under the key reads
 * as absent, so a numeric "id" drops the row.
 */
private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

private fun row(o: JsonObject): DeviceRow? {
    // A row without a usable id cannot be revoked by id, so it is skipped rather than kept with a
    // placeholder.
    val id = o.str("id")?.takeIf { it.isNotEmpty() && it.length <= MAX_ID } ?: return null
    return DeviceRow(
        id = id,
        name = o.str("name")?.trim() ?: "",
        platform = o.str("platform")?.trim() ?: "",
        createdAtMs = rfc3339Ms(o.str("createdAt")),
        lastUsedAtMs = rfc3339Ms(o.str("lastUsedAt")),
        expiresAtMs = rfc3339Ms(o.str("expiresAt")),
        current = (o["current"] as? JsonPrimitive)?.booleanOrNull ?: false,
    )
}

/**
 * Devices parse: null when the body is not a JSON object with a "devices" array;
 * malformed device rows are filtered out and ids are de-duplicated, first wins.
 */
fun parseDevices(body: String): DeviceList? {
    val root = root(body) ?: return null
    val array = root["devices"] as? JsonArray ?: return null
    val devices =
        array
            .mapNotNull { (it as? JsonObject)?.let(::row) }
            .distinctBy { it.id }
    return DeviceList(
        devices = devices,
        limit = (root["limit"] as? JsonPrimitive)?.intOrNull,
        revokeOthersAtMs = rfc3339Ms(root.str("revokeOthersAt")),
    )
}

/**
 * Both revocation paths' answer → the closed outcome: no HTTP answer=Offline;
 * 2xx=Done; 403 DEVICE_TOO_NEW=TooNew (with the body's availableAt);
 * 403 DEVICE_TOKEN_SCOPE / 405=NotAvailable; 409 DEVICE_IS_CURRENT=IsCurrent;
 * 404/410=Done (the row is already gone); everything else=Failed.
 */
fun classifyRevoke(answer: SyncAnswer?): RevokeOutcome {
    // Both null and any non-HTTP answer map to Offline.
    val a = answer as? SyncAnswer.Http ?: return RevokeOutcome.Offline
    val code = DeviceWire.errorCode(a)
    // Order matters. 2xx is tested before any error code, and the coded 403/409 cases are tested
    // before the bare-status cases. A 403 or 409 with any other code falls through to Failed.
    return when {
        a.status in 200..299 -> RevokeOutcome.Done
        a.status == 403 && code == "DEVICE_TOO_NEW" ->
            RevokeOutcome.TooNew(rfc3339Ms(root(a.body)?.str("availableAt")))
        a.status == 403 && code == "DEVICE_TOKEN_SCOPE" -> RevokeOutcome.NotAvailable
        a.status == 409 && code == "DEVICE_IS_CURRENT" -> RevokeOutcome.IsCurrent
        a.status == 404 || a.status == 410 -> RevokeOutcome.Done
        a.status == 405 -> RevokeOutcome.NotAvailable
        else -> RevokeOutcome.Failed
    }
}

/**
 * True when the answer says the devices feature is not available:
 * 403 DEVICE_TOKEN_SCOPE or 405.
 */
fun devicesNotAvailable(answer: SyncAnswer.Http): Boolean =
    (answer.status == 403 && DeviceWire.errorCode(answer) == "DEVICE_TOKEN_SCOPE") || answer.status == 405
