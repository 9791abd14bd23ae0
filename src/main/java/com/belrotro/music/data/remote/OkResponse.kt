/*
 * Acknowledgement from push and report endpoints; ok defaults to false.
 */
package com.belrotro.music.data.remote

data class OkResponse(val ok: Boolean = false)
