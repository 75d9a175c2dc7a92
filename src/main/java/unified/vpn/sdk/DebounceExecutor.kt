/*
 * Collapses bursts of calls into one run of an action, merging each call's argument through
 * argsCombiner. The first call with a delay schedules a task on the executor, and later calls only
 * merge until the action reports completion, when anything merged meanwhile is scheduled again.
 * startFuture, guarded by the instance lock, marks a run as pending or in progress, argsHolder
 * holds the merged value, and cancel clears both.
 */
package unified.vpn.sdk

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class DebounceExecutor<T>(
    private val executor: ScheduledExecutorService,
    private val argsCombiner: (T, T) -> T
) {

    private val logger = Logger.create("DebounceExecutor")
    private var startFuture: ScheduledFuture<*>? = null
    private val argsHolder = AtomicReference<T>()

    fun debounce(arg: T, delayMs: Long, action: (T, () -> Unit) -> Unit) {
        // With a summing combiner, debounce(2) then debounce(5) before the task fires leaves 7
        // pending, so the action runs once with 7.
        val merged = argsHolder.updateAndGet { existingArg -> if (existingArg == null) arg else argsCombiner(existingArg, arg) }

        if (delayMs == 0L) {
            logger.info("Executing action immediately with arg: ${argsHolder.get()}")
            // Runs on the caller's thread with the merged arg, kept only for a pending run, and its
            // callback does nothing, so pending state is kept.
            synchronized(this) { if (startFuture == null) argsHolder.compareAndSet(merged, null) }
            action(merged) {}
            return
        }

        synchronized(this) {
            if (startFuture == null) {
                logger.info("Scheduling debounced action in $delayMs ms")
                startFuture = executor.schedule({
                    // Reading under the lock waits until schedule's result is stored, so the task
                    // sees its own future for the identity checks below.
                    val future = synchronized(this) { startFuture }
                    // Taking and clearing the value here lets arguments arriving during the run
                    // collect for the next one.
                    val arg = argsHolder.getAndSet(null)
                    logger.info("Executing debounced action with arg: $arg")
                    try {
                        // The action calls this back when it is done, which allows the next scheduling
                        // and schedules what was merged meanwhile; one from before a cancel does nothing.
                        action(arg) {
                            synchronized(this) {
                                if (startFuture === future) {
                                    startFuture = null
                                    argsHolder.getAndSet(null)?.let { debounce(it, delayMs, action) }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        logger.info("Debounced action failed: $e")
                        // On a throw the merged arguments are dropped and nothing is rescheduled.
                        synchronized(this) {
                            if (startFuture === future) {
                                startFuture = null
                                argsHolder.set(null)
                            }
                        }
                    }
                }, delayMs, TimeUnit.MILLISECONDS)
            } else {
                logger.info("Debounced action already scheduled, skipping")
            }
        }
    }

    fun cancel() {
        synchronized(this) {
            logger.info("Cancelling debounced action")
            // Clearing the future turns a later callback or failure from an action already running
            // into a no-op, since its identity check fails.
            startFuture?.cancel(true)
            startFuture = null
            argsHolder.set(null)
        }
    }
}
