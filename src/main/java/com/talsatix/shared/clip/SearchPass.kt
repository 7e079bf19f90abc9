/*
 * Names the pass carried by Probe and ProbeAccept; declaration order fixes ordinals.
 */
package com.talsatix.shared.clip

enum class SearchPass { NEAR, WIDE, COARSE, CONFIRM }
