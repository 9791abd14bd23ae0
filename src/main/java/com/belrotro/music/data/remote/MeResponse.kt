/*
 * Reply carrying the current user; the user is null when none is given.
 */
package com.belrotro.music.data.remote

data class MeResponse(val user: ServerUser? = null)
