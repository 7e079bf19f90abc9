package com.talsatix.shared.surf

/** What is ending the current item; a cause other than EXPIRED counts toward the failure streak. */
enum class AdvanceCause { EXPIRED, ERROR, ENDED }
