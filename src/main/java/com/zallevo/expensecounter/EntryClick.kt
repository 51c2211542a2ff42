package com.zallevo.expensecounter

/**
 * Click callback bound to one entry; invoking it passes that entry to onClick.
 */
private class EntryClick(
    private val onClick: ((Entry) -> Unit),
    private val e: Entry
) : Function0<Unit> {
    override fun invoke() {
        onClick(e)
    }
}
