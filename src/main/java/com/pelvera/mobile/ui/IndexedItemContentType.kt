/*
 * Bounds-checks the index against items, then returns null for every valid index.
 */
package com.pelvera.mobile.ui

class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
