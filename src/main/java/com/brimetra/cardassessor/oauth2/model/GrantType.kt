/*
 * Pairs each grant type with its string, e.g. IMPLICIT_GRANT gives token.
 */
package com.brimetra.cardassessor.oauth2.model

internal enum class GrantType(val value: String) {
    CLIENT_CREDENTIALS("client_credentials"),
    IMPLICIT_GRANT("token"),
    AUTHORIZATION_CODE("code")
}
