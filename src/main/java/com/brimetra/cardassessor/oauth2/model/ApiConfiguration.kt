/*
 * Client id, redirect URI and scope, made Parcelable so Intents can carry it.
 */
package com.brimetra.cardassessor.oauth2.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ApiConfiguration(
    val clientId: String,
    val redirectUri: String,
    val scope: String
): Parcelable
