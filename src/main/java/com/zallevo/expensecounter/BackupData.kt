package com.zallevo.expensecounter

/** A decoded backup: entries plus the user's custom category labels. */
data class BackupData(val entries: List<Entry>, val labels: List<String>)
