/*
 * Parcelable authorization code, with its expiry kept as an unparsed string.
 */
package com.brimetra.cardassessor.oauth2.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AuthorizationCode(
    val code: String,
    val codeExpiresIn: String
): Parcelable
