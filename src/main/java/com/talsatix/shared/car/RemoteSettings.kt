package com.talsatix.shared.car

/// The picked remote behaviour for radio, podcasts and books.
data class RemoteSettings(
    val radio: RemoteRadio = RemoteRadio.FAVOURITES,
    val podcast: RemotePodcast = RemotePodcast.SKIP,
    val book: RemoteBook = RemoteBook.CHAPTER
)
