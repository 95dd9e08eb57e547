package com.example.wirelessphotomonitor

/**
 * See [ItemsIndexedKeyLambda]. Content type function for indexed lazy grid items; always null.
 */
internal class ItemsIndexedContentTypeLambda(
    private val items: List<ListItem?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in the key lambda.
        items[index]
        // Null gives every item the same content type.
        return null
    }
}
