package iris.ui.screens

/** Key function that maps a list index to the key of the item at that index. */
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; items is read on each call.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
