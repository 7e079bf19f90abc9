package com.talsatix.shared.download

/// Motivo por el que salió un episodio del espacio de descargas: [ROOM] o [LIMIT].
enum class EvictReason { ROOM, LIMIT }
