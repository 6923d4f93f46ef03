package com.tordetra.pro

/** One entry of Store's history, as Store reads and writes it. */
data class HistoryItem(val uri: String, val from: Int, val time: Long, val posted: Boolean)
