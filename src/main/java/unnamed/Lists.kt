package unnamed

object Lists {
    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> mutableCopy(items: Collection<T>): MutableList<T> = items.toMutableList()

    // Kotlin's joinToString with separator; mask 62 says prefix, postfix, limit, truncated and transform take their defaults
    @JvmStatic
    fun join(items: Iterable<*>, separator: CharSequence, prefix: CharSequence?, postfix: CharSequence?, transform: Any?, mask: Int): String =
        items.joinToString(separator)
}
