/*
 * Marks a token as user or application; RefreshToken always uses USER.
 */
package com.brimetra.cardassessor.oauth2.model

internal enum class TokenType {
    USER,
    APPLICATION
}
