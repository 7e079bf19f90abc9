/*
 * Queries a radio station directory over HTTPS. It finds mirror hosts, sends name searches and
 * UUID lookups under a shared per-minute budget, caches raw JSON bodies, and turns each returned
 * entry into a checked RbStation or drops it. search and byUuids first need allowed(), then try up
 * to three shuffled mirrors through attempt and call. Those check the policy, take a budget slot,
 * fetch, release the slot, and map the answer to Body, Next, Budget or Stop. mirrors keeps one
 * shuffled list per instance under lock, so later calls reuse the same order.
 */
package com.talsatix.shared.sources.radiobrowser

import com.talsatix.shared.catalog.catalogArtwork
import com.talsatix.shared.net.percentEncode
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.sources.Capability
import com.talsatix.shared.sources.FailureKind
import com.talsatix.shared.sources.HostBudget
import com.talsatix.shared.sources.HostLimit
import com.talsatix.shared.sources.Source
import com.talsatix.shared.sources.SourceAnswer
import com.talsatix.shared.sources.SourcePolicy
import com.talsatix.shared.sources.SourceRequest
import com.talsatix.shared.sources.SourceRouter
import com.talsatix.shared.sources.SourceTransport
import com.talsatix.shared.sources.isRbUuid
import com.talsatix.shared.store.newStoreLock

import java.util.Locale

import kotlin.random.Random

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Radio Browser 电台目录的查询层:镜像发现 + 经 SourceRouter 直连许可与预算的请求 + 搜索缓存 + 条目校验/映射。
 * 平台只注入 [SourceTransport]。
 *
 * 顺序:search/byUuids 先取 allowed()(policy + router 直连许可)→ 缓存 get → 逐镜像尝试(每次 check+acquire+release)→
 * 每条返回 station 独立校验,不合格条目排除。预算命中 → BUDGET;HTTP 4xx 终止;其余失败换下一镜像。
 */
class RadioBrowserDirectory(
  private val transport: SourceTransport,
  private val router: SourceRouter,
  private val policy: () -> SourcePolicy?,
  private val nowMs: () -> Long,
  private val cache: RbCache = NoRbCache,
  private val random: Random = Random.Default,
  private val budget: HostBudget =
    HostBudget(
      nowMs,
      { _ ->
        val perMinute = policy()?.perMinute(Source.RADIO_BROWSER)?.takeIf { it > 0 } ?: SourcePolicy.RADIO_BROWSER_PER_MINUTE
        /**
         * The limit lambda ignores its key and reads the policy each time HostBudget invokes it; a
         * positive per-minute value wins, while zero, a negative value or no policy falls back to
         * the default constant.
         */
        HostLimit.perMinute(perMinute)
      },
    ),
  private val origin: String = "https://app.example",
) {
  private val lock = newStoreLock()
  // This field is guarded by lock and stays null until discovery yields real hosts; the single
  // fallback host is never stored here, so later calls retry discovery.
  private var shuffled: List<String>? = null // 本进程内缓存(一次打乱)

  // These are the outcomes of one mirror try; only Next lets the caller loop on to the next host.
  private sealed interface Attempt {
    class Body(val text: String) : Attempt

    data object Next : Attempt // 换下一镜像
    data object Budget : Attempt // 预算命中 → unavailable
    data object Stop : Attempt // 终止(policy 缺失/HTTP 4xx)
  }

  /**
   * 取打乱镜像序(24h 缓存镜像列表;过期/miss → 拉 all 镜像列表,无合格镜像 → 回退 all 主机,不记入本进程缓存)。
   */
  fun mirrors(): List<String> {
    lock.withLock { shuffled }?.let { return it } // 本进程已取过 → 同一打乱序
    val now = nowMs()
    val cached = cache.get(SERVERS_KEY)
    var list: List<String>?
    list = cached?.takeIf { val age = now - it.second; age in 0..DAY_MS }?.let { parseServers(it.first) }
    if (list == null) {
      // Discovery asks the all host itself through attempt, so the policy check and the budget
      // apply here too.
      val body = request(all, "/json/servers", SERVERS_BYTES)
      list = body?.let { parseServers(it) }
      // The body is cached only when it parsed to at least one matching host, so a bad reply is
      // fetched again next time.
      if (list != null && body != null) cache.put(SERVERS_KEY, body)
    }
    val distinct = (list ?: emptyList()).distinct()
    if (distinct.isEmpty()) return listOf(all)
    val result = distinct.shuffled(random)
    lock.withLock { shuffled = result }
    return result
  }

  /** 站名搜索:≥3 字符;缓存优先;routed 尝试;排除不合格条目(可见性)。 */
  fun search(query: String, limit: Int = 20): RbAnswer {
    val folded = fold(query)
    // Folding trims and collapses spaces: "  a  b " becomes "a b", three characters, which passes.
    // Shorter queries return an empty Ok without any policy check or network.
    if (folded.length < 3) return RbAnswer.Ok(emptyList())
    // The limit is part of the key, so the same name with another limit is cached separately.
    val key = "search:$folded:$limit"
    val now = nowMs()

    // allowed() runs before the cache lookup, so while the source is off even cached results stay
    // hidden.
    val p = allowed() ?: return RbAnswer.Unavailable(RbOff.OFF)
    val cached = cache.get(key)
    if (cached != null && now - cached.second in 0..DAY_MS) {
      // Cached bodies are parsed again against the current policy, so new UUID or stream-host
      // denials apply to old entries.
      return RbAnswer.Ok(parse(cached.first, p).take(limit))
    }
    val path =
      "/json/stations/search?name=${percentEncode(folded)}&limit=$limit" +
        "&hidebroken=true&order=clickcount&reverse=true"
    for (host in mirrors().take(MAX_HOSTS)) {
      when (val r = attempt(host, path, MAX_BYTES)) {
        is Attempt.Body -> {
          router.succeeded(Source.RADIO_BROWSER)
          // The raw body is cached before parsing, so a reply whose entries are all rejected still
          // counts as a cache hit later.
          cache.put(key, r.text)
          return RbAnswer.Ok(parse(r.text, p).take(limit))
        }

        // Budget and Stop return at once without telling the router; only running out of mirrors
        // marks a failure.
        Attempt.Budget -> return RbAnswer.Unavailable(RbOff.BUDGET)

        Attempt.Stop -> return RbAnswer.Unavailable(RbOff.FAILED)

        Attempt.Next -> continue
      }
    }
    router.failed(Source.RADIO_BROWSER)
    return RbAnswer.Unavailable(RbOff.FAILED)
  }

  /**
   * 按 UUID 批查(至多 5 个去重合法 UUID),按请求顺序返回找到的条目。
   */
  fun byUuids(uuids: List<String>): RbAnswer {
    // For example, seven valid UUIDs with one duplicate keep the first five distinct ones; the
    // lookup result is never cached.
    val ids = uuids.filter { isRbUuid(it) }.distinct().take(5)
    if (ids.isEmpty()) return RbAnswer.Ok(emptyList())
    val p = allowed() ?: return RbAnswer.Unavailable(RbOff.OFF)
    val path = "/json/stations/byuuid?uuids=${ids.joinToString(",")}"
    for (host in mirrors().take(MAX_HOSTS)) {
      when (val r = attempt(host, path, MAX_BYTES)) {
        is Attempt.Body -> {
          router.succeeded(Source.RADIO_BROWSER)
          val byUuid = parse(r.text, p).associateBy { it.uuid }
          // Results follow the request order; an id whose entry is missing or rejected is simply
          // left out.
          return RbAnswer.Ok(ids.mapNotNull { byUuid[it] })
        }

        Attempt.Budget -> return RbAnswer.Unavailable(RbOff.BUDGET)

        Attempt.Stop -> return RbAnswer.Unavailable(RbOff.FAILED)

        Attempt.Next -> continue
      }
    }
    router.failed(Source.RADIO_BROWSER)
    return RbAnswer.Unavailable(RbOff.FAILED)
  }

  /** policy 存在且 router 允许直连 → policy,否则 null(→ off)。 */
  private fun allowed(): SourcePolicy? {
    val p = policy() ?: return null
    return if (router.directAllowed(Capability.STATION_DIRECTORY)) p else null
  }

  /** 单次 GET:经 [call] 探测(check)+ 预算;body→Ok text。 */
  private fun attempt(host: String, path: String, maxBytes: Int): Attempt {
    // The policy is read again per try; if it is gone by now, the loop stops instead of trying
    // more hosts.
    val p = policy() ?: return Attempt.Stop
    val url = "https://$host$path"
    return call(p, url, maxBytes, "application/json")
  }

  private fun call(p: SourcePolicy, url: String, maxBytes: Int, accept: String): Attempt {
    // policy check 不过 → Next;预算不足 → Budget;HTTP 4xx → Stop;其余失败 → Next;成功 → Body。
    if (p.check(Source.RADIO_BROWSER, url) != null) return Attempt.Next
    // tryAcquire sits outside the try block, so the finally below releases only a slot that was
    // actually taken.
    if (!budget.tryAcquire(BUCKET)) return Attempt.Budget
    return try {
      val answer =
        transport.fetch(
          SourceRequest(
            url,
            accept = accept,
            maxBytes = maxBytes,
            timeoutMs = TIMEOUT_MS,
          ),
        ) // 过预算 → 真 fetch
      when (answer) {
        is SourceAnswer.Ok -> Attempt.Body(answer.body.decodeToString())

        is SourceAnswer.Failed ->
          if (answer.kind == FailureKind.HTTP && (answer.status ?: 0) in 400..499) Attempt.Stop else Attempt.Next

        is SourceAnswer.Refused, is SourceAnswer.NotModified -> Attempt.Next
      }
    } finally {
      budget.release(BUCKET)
    }
  }

  /** 单主机 GET(不经 router 记账):需 allowed();返回 body 或 null。 */
  private fun request(host: String, path: String, maxBytes: Int): String? {
    // Unlike search, this path never calls router.succeeded or router.failed.
    allowed() ?: return null
    val a = attempt(host, path, maxBytes)
    return (a as? Attempt.Body)?.text
  }

  /** 解析镜像主机名(需匹配 RB_MIRROR);无效 JSON/无合格主机 → null(调用方回退)。 */
  private fun parseServers(body: String): List<String>? {
    val arr = parseJson(body) as? JsonArray ?: return null
    val hosts =
      arr.mapNotNull { el ->
        (el as? JsonObject)?.text("name")?.lowercase(Locale.ROOT)
      }
        .filter { SourcePolicy.RB_MIRROR.matches(it) }
    // An empty list becomes null, so mirrors falls back to the all host.
    return hosts.ifEmpty { null }
  }

  /** Radio Browser 条目 → 校验+映射 [RbStation];gate 不过/不可播 → null(不入池)。 */
  private fun parse(body: String, p: SourcePolicy): List<RbStation> {
    val arr = parseJson(body) as? JsonArray ?: return emptyList()
    return arr.mapNotNull { (it as? JsonObject)?.let { o -> station(o, p) } }
  }

  private fun station(o: JsonObject, p: SourcePolicy): RbStation? {
    // The UUID is lowercased before validation, so the byUuids map compares lowercase keys.
    val uuid = o.text("stationuuid")?.lowercase(Locale.ROOT)?.takeIf { isRbUuid(it) } ?: return null
    if (!p.rbUuidAllowed(uuid)) return null // policy 按 uuid 放行
    // An entry is kept only when lastcheckok is the number 1; a missing field or 0 drops it.
    if ((o["lastcheckok"] as? JsonPrimitive)?.intOrNull != 1) return null // 最近检测未通过 → 不入池
    // The name is trimmed and capped at 200 characters; a blank name drops the entry.
    val name = o.text("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(200) ?: return null
    // url_resolved 优先,不安全则回落 url;两者都不安全 → 丢弃。
    val streamUrl = o.text("url_resolved")?.let { safeStream(it, p) }
        ?: o.text("url")?.let { safeStream(it, p) }
        ?: return null
    // Optional fields are only kept when they pass: the homepage must be a safe media URL, the
    // country code must be exactly two characters, and the bitrate must lie in 1..4000.
    return RbStation(
      uuid = uuid,
      name = name,
      streamUrl = streamUrl,
      homepage = o.text("homepage")?.takeIf { parseSafeMediaUrl(it) is SafeMediaUrlResult.Ok },
      logo = catalogArtwork(o.text("favicon"), origin),
      countryCode = o.text("countrycode")?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 },
      country = o.text("country")?.trim()?.takeIf { it.isNotEmpty() }?.take(80),
      tags = o.text("tags")?.trim()?.takeIf { it.isNotEmpty() }?.take(200),
      codec = o.text("codec")?.trim()?.takeIf { it.isNotEmpty() }?.take(20),
      bitrate = (o["bitrate"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..4000 },
    )
  }

  /** 完整 safe media URL 判定 + 站级 streamHostDenied + localhost/私网 IP 字面量 → canonical href 或 null。 */
  private fun safeStream(raw: String, p: SourcePolicy): String? {
    val ok = parseSafeMediaUrl(raw) as? SafeMediaUrlResult.Ok ?: return null
    val url = ok.url ?: return null
    if (p.streamHostDenied(url.href)) return null
    val host = url.host
    if (host.equals("localhost", ignoreCase = true)) return null
    val bytes = ipLiteral(host)
    // A hostname yields null and skips this check; an IPv4 or bracketed IPv6 literal in a private
    // range is rejected.
    if (bytes != null && SourcePolicy.isPrivateAddress(bytes)) return null
    return url.href
  }

  /** 取 host 的 IP 字面量字节:[v6] 或点分 v4;非 IP 字面量 → null;像 IP 但不可解析/越界 → 空数组。 */
  private fun ipLiteral(host: String): ByteArray? {
    // A bracketed host that fails to parse as IPv6 returns an empty array, not null.
    if (host.startsWith("[") && host.endsWith("]")) return ipv6(host.substring(1, host.length - 1)) ?: ByteArray(0) // 不可解析 → 空
    val parts = host.split(".")
    // Four all-digit parts of up to three characters count as IPv4: "1.2.3" or "example.com"
    // return null.
    if (parts.size != 4 || !parts.all { it.isNotEmpty() && it.length <= 3 && it.all { c -> c in '0'..'9' } }) return null // 非 IP 字面量
    val bytes = parts.map { it.toInt() }
    if (!bytes.all { it in 0..255 }) return ByteArray(0) // 段越界 → 空
    return ByteArray(4) { bytes[it].toByte() }
  }

  /** IPv6 文本(不含方括号)→ 16 字节网络序;不可判定/非法 → null。展开 :: 压缩。 */
  private fun ipv6(text: String): ByteArray? {
    // For example, "fe80::1" splits into head [fe80] and tail [1]; six "0" groups are inserted to
    // make eight.
    val halves = text.split("::")
    if (halves.size > 2) return null
    fun groups(t: String) = if (t.isEmpty()) emptyList() else t.split(":")
    val head = groups(halves[0])
    val tail = if (halves.size == 2) groups(halves[1]) else emptyList()
    // Without "::", exactly eight groups are required.
    if (halves.size == 1 && head.size != 8) return null
    if (head.size + tail.size > 8) return null
    val all = head + (if (halves.size == 2) List(8 - head.size - tail.size) { "0" } else emptyList()) + tail
    if (all.size != 8) return null
    val out = ByteArray(16)
    for ((i, g) in all.withIndex()) {
      val v = g.toIntOrNull(16) ?: return null
      // Each group must be one to four hex digits with a value of at most 0xFFFF.
      if (g.length == 0 || g.length > 4 || v !in 0..0xFFFF) return null
      // Each group is written big-endian, high byte first.
      out[i * 2] = (v shr 8).toByte()
      out[i * 2 + 1] = v.toByte()
    }
    return out
  }

  private fun parseJson(body: String): JsonElement? = try {
    Json.parseToJsonElement(body)
  } catch (e: Exception) {
    null // 无效 JSON → null(调用方走失败/回退)
  }

  // Only non-empty JSON strings count; numbers, booleans, null and "" all give null.
  private fun JsonElement?.text(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }

  private fun JsonObject.text(key: String): String? = this[key].text()

  companion object {
    private const val BUCKET = "radio-browser"
    private const val all = "all.api.radio-browser.info"
    private const val SERVERS_KEY = "servers"
    private const val MAX_HOSTS = 3
    // Station replies are capped at 2 MiB, the server list at 64 KiB, each fetch times out after 8
    // s, and cache entries last 24 hours.
    private const val MAX_BYTES = 2_097_152
    private const val SERVERS_BYTES = 65_536
    private const val TIMEOUT_MS = 8000
    private const val DAY_MS = 86_400_000L

    /** trim+lowercase+折叠空白(缓存键/查询)。 */
    fun fold(query: String): String = query.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).joinToString(" ")
  }
}
