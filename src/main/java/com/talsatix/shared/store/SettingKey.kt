package com.talsatix.shared.store

/** A setting's key, such as `sync.listening.on` or `show.prefs.<podcastId>`. */
typealias SettingKey = String
