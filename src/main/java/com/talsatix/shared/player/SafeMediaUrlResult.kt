package com.talsatix.shared.player

sealed interface SafeMediaUrlResult {
  data class Ok(val url: SafeMediaUrl) : SafeMediaUrlResult

  data class Rejected(val reason: MediaUrlRejection) : SafeMediaUrlResult
}
