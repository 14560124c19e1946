/*
 * Optional access token, refresh token and error text; error defaults to null.
 */
package com.brimetra.cardassessor.oauth2.model

internal data class OauthResponse(val token: AccessToken?, val refreshToken: RefreshToken?, val error: String? = null)
