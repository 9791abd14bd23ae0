/*
 * Stats report body; songId serialises as song_id, empty by default.
 */
package com.belrotro.music.data.remote

import com.google.gson.annotations.SerializedName

data class ReportReq(val type: String, @SerializedName("song_id") val songId: String = "")
