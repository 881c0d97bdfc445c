package unnamed

object Maps {
    // A map of the entries in their order; a later entry for the same key wins, as in mapOf
    @JvmStatic
    fun <K, V> fromEntries(entries: Array<out Map.Entry<K, V>>): Map<K, V> = entries.associate { it.key to it.value }
}
