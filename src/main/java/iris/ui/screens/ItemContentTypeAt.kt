package iris.ui.screens

/** Content-type function that maps a list index to the content type of the item at that index. */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; items is read on each call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
