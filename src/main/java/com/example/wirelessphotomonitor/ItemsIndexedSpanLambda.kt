package com.example.wirelessphotomonitor

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * See [ItemsIndexedKeyLambda]. Span function: passes the index and its item to [span].
 */
internal class ItemsIndexedSpanLambda(
    private val span: LazyGridItemSpanScope.(Int, ListItem?) -> GridItemSpan,
    private val items: List<ListItem?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is the receiver, so span can read values such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // A null item is passed through to span.
        return scope.span(index, items[index])
    }
}
