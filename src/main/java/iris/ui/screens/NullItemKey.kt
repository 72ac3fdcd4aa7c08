package iris.ui.screens

/**
 * Item function that returns null for every item.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null result.
     */
    override fun invoke(it: Any?): Any? = null
}
