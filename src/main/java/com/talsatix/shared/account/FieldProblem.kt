package com.talsatix.shared.account

/** Per-field validation verdict. */
enum class FieldProblem { TOO_LONG, TOO_SHORT, BAD_CHARS, BAD_URL, CONTROL }
