package flipboard.service

import flipboard.util.Log
import java.util.Timer
import java.util.TimerTask

/**
 * Daemon timer shared across the app. Scheduling failures are ignored until [maxErrors] of them have occurred.
 */
class SharedTimer internal constructor(name: String) : Timer(name, true) {
    /**
     * Counts every tolerated and fatal scheduling failure over the timer's lifetime and is never
     * reset, so ten failures in total make every later failure throw.
     */
    private var errorCount = 0
    private val maxErrors = 10

    /*
     * Scheduling throws IllegalStateException, e.g. once the timer has been cancelled;
     * a limited number of those are tolerated.
     */
    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (ise: IllegalStateException) {
            handleTimerException(ise)
        }

    }

    /**
     * Same tolerance as the one-shot overload. A repeating task that fails to schedule is dropped
     * without retry.
     */
    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (ise: IllegalStateException) {
            handleTimerException(ise)
        }

    }

    private fun handleTimerException(ise: IllegalStateException) {
        // The tenth failure is rethrown: with maxErrors = 10, errors 1 to 9 are only logged.
        errorCount++
        if (errorCount >= maxErrors) {
            throw ise
        } else {
            Log.mainLog.warn("ignoring timer exception %d: %s", errorCount, ise)
        }
    }

    override fun cancel() {
        super.cancel()
        // Logged after the cancel has already happened, so the timer is unusable from here on and
        // further schedule calls fail into handleTimerException.
        FlipboardManager.log.error("It is an error to cancel this shared timer, dudes: %T", 0)
    }
}
