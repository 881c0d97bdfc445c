package unnamed

object Strings {
    // Kotlin's split on the given delimiters; mask 6 says ignoreCase and limit take their defaults
    @JvmStatic
    fun split(text: CharSequence, delimiters: Array<String>, mask: Int): List<String> = text.split(*delimiters)
}
