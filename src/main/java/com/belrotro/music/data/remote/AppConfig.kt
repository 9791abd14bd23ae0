/*
 * Gson model of remote switches and notice settings, all sent as strings; the computed properties
 * turn them into booleans and bounded ints.
 */
package com.belrotro.music.data.remote

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("search_enabled") val searchEnabled: String = "1",
    @SerializedName("play_enabled") val playEnabled: String = "1",
    @SerializedName("download_enabled") val downloadEnabled: String = "1",
    @SerializedName("force_update") val forceUpdate: String = "0",
    @SerializedName("latest_version") val latestVersion: String = "",
    @SerializedName("download_url") val downloadUrl: String = "",
    @SerializedName("update_log") val updateLog: String = "",
    @SerializedName("notice_times") val noticeTimes: String = "1",
    @SerializedName("notice_seconds") val noticeSeconds: String = "5",
    val notice: String = "",
    @SerializedName("announcement_popup") val announcementPopup: String = "1"
) {
    /**
     * Only the exact string "1" counts as on; "true", " 1" or an empty value are all off.
     */
    val isSearchEnabled: Boolean get() = searchEnabled == "1"
    val isPlayEnabled: Boolean get() = playEnabled == "1"
    val isDownloadEnabled: Boolean get() = downloadEnabled == "1"
    val isForceUpdate: Boolean get() = forceUpdate == "1"
    val isAnnouncementPopup: Boolean get() = announcementPopup == "1"
    /**
     * The count is clamped to 1..2, so "5" gives 2 and "0" gives 1; non-numeric text gives 1.
     */
    val noticeTimesInt: Int get() = noticeTimes.toIntOrNull()?.coerceIn(1, 2) ?: 1
    /**
     * Clamped to 1..60, so "90" gives 60; unparseable text gives 5, the field default.
     */
    val noticeSecondsInt: Int get() = noticeSeconds.toIntOrNull()?.coerceIn(1, 60) ?: 5
}
