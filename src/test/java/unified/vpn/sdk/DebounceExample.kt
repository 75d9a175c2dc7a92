/*
 * Feeds each command-line word to a debouncer that unions pending sets, prints the merged set, and
 * shuts the executor down after the first run.
 */
package unified.vpn.sdk

import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

fun main(args: Array<String>) {
    val executor = Executors.newSingleThreadScheduledExecutor()
    val done = CountDownLatch(1)
    val debouncer = DebounceExecutor<Set<String>>(executor) { a, b -> a + b }
    for (word in args) {
        debouncer.debounce(setOf(word), 200) { merged, callback ->
            println(merged)
            // Calling back ends this run so a later merged call may start.
            callback()
            done.countDown()
        }
    }
    done.await()
    executor.shutdown()
}
