/*
 * Tests DebounceExecutor on a single-thread scheduler whose merge function unions string sets. The
 * record action queues each merged argument and its callback, letting a test check runs in order
 * and choose when a run finishes; timed polls prove a run did or did not happen.
 */
package unified.vpn.sdk

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DebounceExecutorTest {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val debouncer = DebounceExecutor<Set<String>>(executor) { a, b -> a + b }
    private val runs = LinkedBlockingQueue<Set<String>>()
    private val callbacks = LinkedBlockingQueue<() -> Unit>()
    private val record: (Set<String>, () -> Unit) -> Unit = { arg, callback ->
        runs.add(arg)
        callbacks.add(callback)
    }

    @AfterTest
    fun shutdown() {
        executor.shutdownNow()
    }

    private fun nextRun() = runs.poll(5, TimeUnit.SECONDS)

    @Test
    fun callsWithinDelayMergeIntoOneRunUntilItCallsBack() {
        debouncer.debounce(setOf("a"), 200, record)
        debouncer.debounce(setOf("b"), 200, record)
        assertEquals(setOf("a", "b"), nextRun())
        debouncer.debounce(setOf("c"), 10, record)
        // Run c does not start within 300 ms, though its 10 ms delay has passed, because the first
        // run has not called back.
        assertNull(runs.poll(300, TimeUnit.MILLISECONDS))
        callbacks.take().invoke()
        assertEquals(setOf("c"), nextRun())
    }

    @Test
    fun zeroDelayRunsAtOnceWithMergedArg() {
        debouncer.debounce(setOf("a"), 60_000, record)
        debouncer.debounce(setOf("b"), 0, record)
        // The untimed poll requires the zero-delay call to have run the merged a and b before
        // debounce returned.
        assertEquals(setOf("a", "b"), runs.poll())
    }

    @Test
    fun cancelledRunNeverFiresAndNextCallSchedules() {
        debouncer.cancel()
        debouncer.debounce(setOf("a"), 200, record)
        debouncer.cancel()
        debouncer.debounce(setOf("b"), 10, record)
        assertEquals(setOf("b"), nextRun())
        debouncer.cancel()
        debouncer.debounce(setOf("c"), 200, record)
        callbacks.take().invoke()
        debouncer.debounce(setOf("d"), 10, record)
        // The callback taken above is b's, left from before the cancel; c was still waiting, so d
        // merges into it and one run follows.
        assertEquals(setOf("c", "d"), nextRun())
        assertNull(runs.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun throwingActionFreesTheSlot() {
        debouncer.debounce(setOf("a"), 10) { _, _ -> runs.add(setOf()); error("boom") }
        assertEquals(setOf(), nextRun())
        debouncer.debounce(setOf("b"), 10, record)
        assertEquals(setOf("b"), nextRun())
    }
}
