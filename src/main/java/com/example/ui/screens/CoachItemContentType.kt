/*
 * Adapts a per-item content-type lambda into a lookup by index over a fixed list.
 */
package com.example.ui.screens

private class CoachItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
