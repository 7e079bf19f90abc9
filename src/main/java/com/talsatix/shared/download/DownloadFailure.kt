package com.talsatix.shared.download

/** Why a download ended FAILED. NONE while not failed. */
enum class DownloadFailure { NONE, DISK_FULL, SOURCE, OTHER }
