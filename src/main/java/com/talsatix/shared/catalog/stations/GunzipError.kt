package com.talsatix.shared.catalog.stations

/** Failure reading the gzipped catalog stream. */
class GunzipError(message: String) : Exception(message)
