/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package com.example.ui.screens

private class CoachItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
