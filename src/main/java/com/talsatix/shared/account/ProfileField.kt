/*
 * Declaration order sets the field order in ProfileDraft's PATCH JSON body.
 */
package com.talsatix.shared.account

enum class ProfileField { NAME, USERNAME, BIO, LOCATION, WEBSITE }
