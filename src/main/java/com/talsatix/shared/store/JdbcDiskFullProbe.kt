package com.talsatix.shared.store

import java.sql.SQLException

/**
 * A [DiskFullProbe] for JDBC drivers, built on [isSqliteFull].
 */
val JdbcDiskFullProbe: DiskFullProbe = DiskFullProbe { f ->
    // SQLITE_FULL is primary result code 13; the low byte strips extended codes.
    isSqliteFull(f) { it is SQLException && (it.errorCode and 0xff) == 13 }
}
