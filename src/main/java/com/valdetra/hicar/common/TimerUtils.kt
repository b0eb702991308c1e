/*
 * Runs Runnables on java.util.Timer instances kept in a map keyed by the Runnable, with one timer
 * and thread per task. Scheduling a task again cancels its previous timer first.
 */
package com.valdetra.hicar.common

import java.util.Timer
import java.util.TimerTask

object TimerUtils {

    private val timers = mutableMapOf<Runnable, Timer>()

    /**
     * Repeats every period milliseconds after the delay, until stop is called with the same
     * Runnable.
     */
    fun schedule(task: Runnable, delay: Long, period: Long) {
        stop(task)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                task.run()
            }
        }, delay, period)
        timers[task] = timer
    }

    /**
     * Runs once. The map entry remains until stop is called or the task is scheduled again.
     */
    fun schedule(task: Runnable, delay: Long) {
        stop(task)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                task.run()
                // A one-shot timer ends its thread once the task ran.
                timer.cancel()
            }
        }, delay)
        timers[task] = timer
    }

    /**
     * A task with no timer is ignored.
     */
    fun stop(task: Runnable) {
        val timer = timers.remove(task)
        if (timer != null) {
            timer.cancel()
        }
    }
}
