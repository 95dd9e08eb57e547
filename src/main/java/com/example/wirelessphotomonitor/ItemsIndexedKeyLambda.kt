package com.example.wirelessphotomonitor

/**
 * Key function for indexed lazy grid items: passes the index and its item to [key].
 */
internal class ItemsIndexedKeyLambda(
    private val key: (Int, ListItem?) -> Any,

    private val items: List<ListItem?>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; null items reach key as null.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
