package unnamed

import java.util.NoSuchElementException

// Iterator over a generator sequence: the first item comes from the initial function, each next one from the next-value function
class GeneratorIterator<T : Any>(val generator: GeneratorSequence<T>) : Iterator<T> {
    var nextValue: T? = null
    /**
     * The value is kept after it is consumed because the next-value function derives each item
     * from the previous one.
     */
    var state: Int = -2 // -2 = not started, -1 = value consumed, 0 = done, 1 = value ready

    fun computeNext() {
        // The first call uses the initial function, and later calls pass in the previous value.
        nextValue = if (state == -2) generator.getInitialValue() else generator.getNextValue(nextValue!!)
        // A null from the generator ends the sequence.
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue as T
        state = -1
        return result
    }
}
