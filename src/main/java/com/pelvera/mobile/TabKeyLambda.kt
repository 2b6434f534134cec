package com.pelvera.mobile

/**
 * Item key for an indexed lazy list: passes each index and its item to [key].
 */
class TabKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
