package com.talsatix.shared.create

/** Why a field can't submit yet. */
enum class FieldProblem { REQUIRED, INVALID, TOO_LONG }
