/*
 * Default entryItems key: yields null for every entry, so rows key by position.
 */
package com.zallevo.expensecounter

object EntryItemsDefaultKey : Function1<Entry, Entry?> {
    override fun invoke(entry: Entry): Entry? = null
}
