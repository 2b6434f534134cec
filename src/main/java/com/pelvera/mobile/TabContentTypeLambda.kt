package com.pelvera.mobile

/**
 * Content type for an indexed lazy list: looks the item up and reports no
 * content type.
 */
class TabContentTypeLambda(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
