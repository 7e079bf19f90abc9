package com.talsatix.shared.store

/** A record's id as the server and the store key it: the plain id text. */
typealias RecordId = String
