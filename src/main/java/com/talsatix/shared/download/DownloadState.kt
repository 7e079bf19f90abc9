package com.talsatix.shared.download

/**
 * Estado crudo de un download:
 * - [QUEUED]: en cola.
 * - [DOWNLOADING]: activo.
 * - [DONE]: descargado.
 * - [FAILED]: falló.
 */
enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }
