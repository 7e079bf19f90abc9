package com.talsatix.shared.store.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.talsatix.shared.store.db.TalsaTixDatabase
import kotlin.reflect.KClass

internal val KClass<TalsaTixDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = TalsaTixDatabaseImpl.Schema

/**
 * These extensions on the class literal give callers the generated schema and constructor without
 * naming TalsaTixDatabaseImpl.
 */
internal fun KClass<TalsaTixDatabase>.newInstance(driver: SqlDriver): TalsaTixDatabase =
    TalsaTixDatabaseImpl(driver)
