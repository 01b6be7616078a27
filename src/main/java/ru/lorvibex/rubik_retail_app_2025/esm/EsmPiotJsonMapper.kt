/*
 * Converts ESM/PIOT API model objects into plain maps, lists and scalars, which
 * EsmPiotMethodHandler returns as method channel payloads. Most optional fields are added only
 * when non-null, so on the receiving side an absent key means no value. A codes-check response is
 * first built as org.json objects. It is then walked back recursively into LinkedHashMaps and
 * lists, and JSONObject.NULL becomes Kotlin null.
 */
package ru.lorvibex.rubik_retail_app_2025.esm

import org.json.JSONArray
import org.json.JSONObject
import ru.esp.esm.api.model.CodesCheckResponse
import ru.esp.esm.api.model.KktInfoExternal
import ru.esp.esm.api.model.LmInfoExternal
import ru.esp.esm.api.model.MarkingCodeInfo
import ru.esp.esm.api.model.lm.LmRegisterResponse
import ru.esp.esm.api.model.lm.LmSoldCommodities

object EsmPiotJsonMapper {
    fun kktInfoToInfoMap(info: KktInfoExternal): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>(
            "tsPiotId" to info.tsPiotId,
            "kktSerial" to info.kktSerial,
            "fnSerial" to info.fnSerial,
            "kktInn" to info.kktInn,
            "codesCheckTimeout" to info.codesCheckTimeout,
        )
        // The "lm" key appears only when info.lm is non-null, and linkedMapOf keeps keys in
        // insertion order.
        info.lm?.let { map["lm"] = lmInfoToMap(it) }
        return map
    }

    private fun lmInfoToMap(lm: LmInfoExternal): Map<String, Any?> = mapOf(
        "version" to lm.version,
        "status" to lm.status,
        "lastSync" to lm.lastSync,
        "token" to lm.token,
        "expDate" to lm.expDate,
        "ip" to lm.ip,
        "port" to lm.port,
        "login" to lm.login,
        "pass" to lm.pass,
    )

    /**
     * Wraps the whole response as the only element of the "codesResponse" list. The top-level
     * "code" and "message" repeat the response's code and description.
     */
    fun codesCheckResponseToPayload(response: CodesCheckResponse): Map<String, Any?> {
        val codesArray = JSONArray().also { array ->
            response.codes.forEach { code ->
                array.put(markingCodeInfoToJson(code))
            }
        }
        // JSONObject.put with a null value removes the key instead of storing null, so a null
        // description or reqId is absent from the item.
        val codesResponseItem = JSONObject()
            .put("code", response.code)
            .put("description", response.description)
            .put("codes", codesArray)
            .put("reqId", response.reqId)
            .put("reqTimestamp", response.reqTimestamp)
            .put("isCheckedOffline", response.isCheckedOffline)
        // inst and version are left out entirely when null.
        response.inst?.let { codesResponseItem.put("inst", it) }
        response.version?.let { codesResponseItem.put("version", it) }

        return mapOf(
            "code" to response.code,
            "message" to response.description,
            "codesResponse" to listOf(jsonObjectToMap(codesResponseItem)),
        )
    }

    fun lmRegisterResponseToPayload(response: LmRegisterResponse): Map<String, Any?> {
        // A null results list becomes an empty list, and null entries are dropped. For example,
        // [r1, null, r2] gives two maps.
        val results = response.results?.mapNotNull { result ->
            if (result == null) return@mapNotNull null
            mapOf(
                "cis" to result.cis,
                "success" to result.success,
            )
        } ?: emptyList()
        return mapOf("results" to results)
    }

    fun lmSoldCommoditiesToPayload(response: LmSoldCommodities): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>("totalCount" to response.totalCount)
        // cisList is added only when present, so "totalCount" is the only key that is always
        // there.
        response.cisList?.let { map["cisList"] = it }
        return map
    }

    /**
     * cis is put first and the other fields only when non-null. owner, blocked and tracking are
     * written under the renamed keys isOwner, isBlocked and isTracking.
     */
    private fun markingCodeInfoToJson(info: MarkingCodeInfo): JSONObject {
        val json = JSONObject().put("cis", info.cis)
        info.found?.let { json.put("found", it) }
        info.valid?.let { json.put("valid", it) }
        info.printView?.let { json.put("printView", it) }
        info.gtin?.let { json.put("gtin", it) }
        info.verified?.let { json.put("verified", it) }
        info.realizable?.let { json.put("realizable", it) }
        info.utilised?.let { json.put("utilised", it) }
        info.expireDate?.let { json.put("expireDate", it) }
        info.owner?.let { json.put("isOwner", it) }
        info.blocked?.let { json.put("isBlocked", it) }
        info.message?.let { json.put("message", it) }
        info.errorCode?.let { json.put("errorCode", it) }
        info.tracking?.let { json.put("isTracking", it) }
        info.sold?.let { json.put("sold", it) }
        info.mrp?.let { json.put("mrp", it) }
        info.smp?.let { json.put("smp", it) }
        info.grayZone?.let { json.put("grayZone", it) }
        info.packageQuantity?.let { json.put("packageQuantity", it) }
        return json
    }

    /**
     * Copies each key through jsonToValue, so nested objects and arrays inside the item are also
     * converted.
     */
    private fun jsonObjectToMap(json: JSONObject): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = jsonToValue(json.get(key))
        }
        return result
    }

    /**
     * Recursive conversion: JSONObject becomes a map, JSONArray becomes a list, NULL becomes null,
     * and scalars pass through. For example, {"a":{"b":[1,2]}} becomes a map a → map b → list [1,
     * 2].
     */
    private fun jsonToValue(value: Any?): Any? {
        return when (value) {
            // Matches the JSONObject.NULL sentinel, so explicit JSON nulls come out as Kotlin null
            // rather than the sentinel object.
            JSONObject.NULL -> null
            is JSONObject -> jsonObjectToMap(value)
            is JSONArray -> buildList {
                for (i in 0 until value.length()) {
                    add(jsonToValue(value.get(i)))
                }
            }
            else -> value
        }
    }
}
