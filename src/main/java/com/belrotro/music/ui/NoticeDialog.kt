package com.belrotro.music.ui

/** 公告弹窗：内容与显示秒数 */
data class NoticeDialog(val content: String, val seconds: Int)
