/*
 * Checks that GeneratorIterator yields the initial value, then each next value, and stops at the
 * first null: a countdown from 3 gives 3, 2, 1.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class GeneratorIteratorTest {
    @Test fun nullFromTheGeneratorEndsTheSequence() {
        val countdown = object : GeneratorSequence<Int> {
            override fun getInitialValue() = 3
            override fun getNextValue(value: Int) = if (value > 1) value - 1 else null
        }
        assertEquals(listOf(3, 2, 1), GeneratorIterator(countdown).asSequence().toList())
    }
}
