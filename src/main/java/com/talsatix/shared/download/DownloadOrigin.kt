package com.talsatix.shared.download

/** How a download was started — "manual" (user Download) vs managed "auto". */
enum class DownloadOrigin { MANUAL, AUTO }
