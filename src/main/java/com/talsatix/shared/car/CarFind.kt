package com.talsatix.shared.car

import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.search.ResultKind

/**
 * The *discover* subtree under FIND: ids for a **show** or an **audiobook**, keyed by catalog slug under the
 * reserved [PREFIX].
 *
 * Ids look like `<PREFIX>/<owner>/<slug>`. Slugs can carry `/`, so the slug segment is encoded with [CarIds];
 * with one slug segment each, the split is exact.
 */
object CarFind {
  /**
   * isFind matches the prefix plus its slash, so an id like "oc-car/findings" is not in this
   * subtree.
   */
  private const val PREFIX = "oc-car/find"

  fun show(slug: String) = "$PREFIX/show/${CarIds.encode(slug)}"

  fun book(slug: String) = "$PREFIX/book/${CarIds.encode(slug)}"

  /** Is [id] in the discover subtree (by the reserved prefix alone; use [parse] for a typed, validated ref). */
  fun isFind(id: String): Boolean = id.startsWith("$PREFIX/")

  /** Parse [id] to its discover ref, or null when it isn't a *well-formed* discover id (the decoded slug must
   * pass [isCatalogSlug]). */
  fun parse(id: String): Ref? {
    if (!isFind(id)) return null
    // oc-car/find/{owner}/{slug} → ["show"|"book", "<encoded slug>"].
    val parts = id.removePrefix("$PREFIX/").split('/')
    // Exactly an owner and one encoded slug; any other segment count is rejected.
    if (parts.size != 2) return null
    val kind = when (parts[0]) {
        "show" -> ResultKind.PODCAST
        "book" -> ResultKind.BOOK
        else -> return null
    }
    // A slug that fails to decode or isn't a catalog slug makes the whole id invalid.
    val slug = CarIds.decode(parts[1])?.takeIf { isCatalogSlug(it) } ?: return null
    return Ref(kind, slug)
  }

  data class Ref(val kind: ResultKind, val slug: String)
}
