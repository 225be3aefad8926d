/*
 * Supplies a fresh two-thread scheduled executor each time the provider lambda is invoked.
 */
package tech.fenmeria.radar.core.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object Schedulers {

    val DEFAULT_PROVIDER: () -> ScheduledExecutorService = {
        Executors.newScheduledThreadPool(2)
    }
}
