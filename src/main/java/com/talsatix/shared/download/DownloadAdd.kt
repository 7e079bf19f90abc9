package com.talsatix.shared.download

/** Outcome of asking to download a remembered item. */
enum class DownloadAdd { QUEUED, REQUEUED, ALREADY, REFUSED_LIVE, REFUSED_STREAM_ONLY, REFUSED_DISK_FULL }
