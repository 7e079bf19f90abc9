/*
 * Lists the tuning steps; stepsFor picks and orders them per wave.
 */
package com.talsatix.shared.taste

enum class TuneStep { WAVE, COUNTRY, POOL, DUEL, SONGS, TOPICS, MIX }
