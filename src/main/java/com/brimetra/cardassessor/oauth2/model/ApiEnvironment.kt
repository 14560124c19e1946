/*
 * Chooses production or sandbox; the session configuration defaults to PRODUCTION.
 */
package com.brimetra.cardassessor.oauth2.model

enum class ApiEnvironment {
    PRODUCTION,
    SANDBOX
}
