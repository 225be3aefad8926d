/*
 * Runs the detection tasks built from a RadarConfigModel one at a time on a
 * ScheduledExecutorService. execute builds a linked queue of tasks, then starts a chain:
 * scheduleNext posts a DetectRunnable, the runnable starts the next task, and that task's callback
 * calls scheduleNext again. The chain ends when the queue is empty or the volatile stopped flag is
 * set, and then onFinish runs.
 */
package tech.fenmeria.radar.excutor

import radar.config.RadarConfigModel
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import app.log2.IKLog
import tech.fenmeria.radar.core.base.DetectCallback
import tech.fenmeria.radar.core.base.DetectTask
import tech.fenmeria.radar.core.scheduler.Schedulers

/**
 * 拨测任务执行器
 */
internal class RadarDetectExecutor(
    private val scheduler: ScheduledExecutorService = Schedulers.DEFAULT_PROVIDER.invoke()
) {
    /**
     * Only stop sets this, and nothing clears it, so every later execute call reports completion
     * at once without running any task.
     */
    @Volatile
    private var stopped: Boolean = false

    /**
     * Holds the task that has started and not yet reported back, so that stop can forward to it.
     */
    @Volatile
    private var currentTask: DetectTask? = null

    /**
     * A disabled config or a stopped executor finishes at once on the caller's thread; a config
     * with no sub-configs also finishes at once, through scheduleNext.
     */
    fun execute(configModel: RadarConfigModel, onFinish: () -> Unit) {
        IKLog.debug(TAG, "执行拨测, 配置=$configModel")
        if (!configModel.enable) {
            onFinish.invoke()
            return
        }
        if (stopped) {
            IKLog.debug(TAG, "停止拨测执行, 配置=$configModel")
            onFinish.invoke()
            return
        }
        val tasks = this.createTasks(configModel)
        // startTime is taken once here and handed, as a string, to every task of this run.
        this.scheduleNext(tasks.iterator(), 0, System.currentTimeMillis()) {
            IKLog.debug(TAG, "拨测任务已经完成")
            onFinish.invoke()
        }
    }

    private fun scheduleNext(
        taskIt: Iterator<DetectTask>,
        lastTime: Long,
        startTime: Long,
        onFinish: () -> Unit
    ) {
        // Checking hasNext before scheduling means DetectRunnable never calls next on an empty
        // iterator.
        if (!taskIt.hasNext()) {
            onFinish.invoke()
            return
        }
        if (stopped) {
            IKLog.debug(TAG, "终止拨测执行")
            onFinish.invoke()
            return
        }
        // Each task starts one second after the previous one reports back, and the first starts
        // one second after execute.
        this.scheduler.schedule(
            DetectRunnable(taskIt, startTime, lastTime, onFinish),
            1,
            TimeUnit.SECONDS
        )
    }

    /**
     * Tasks are queued in a fixed order: ICMP ping, TCP ping, ZalreTo, then traceroute, each only
     * when its sub-config is non-null. All share the dial key (empty when dialRadarName is null)
     * and this executor's scheduler.
     */
    private fun createTasks(configModel: RadarConfigModel): TaskQueue {
        val tasks = TaskQueue()
        val dialKey = configModel.dialRadarName.orEmpty()
        configModel.icmpPingConfigModel?.let {
            tasks.add(tech.fenmeria.radar.core.icmp.IcmpPingDetectTask(it, dialKey, scheduler))
        }
        configModel.tcpPingConfigModel?.let {
            tasks.add(tech.fenmeria.radar.core.tcp.TcpPingDetectTask(it, dialKey, scheduler))
        }
        configModel.zalreToConfigModel?.let {
            tasks.add(
                zalreto.ZalreToTask(
                    it,
                    dialKey,
                    scheduler
                )
            )
        }
        configModel.traceRouteConfigModel?.let {
            tasks.add(
                tech.fenmeria.radar.core.traceroute.TraceRouteDetectTask(
                    it,
                    dialKey,
                    scheduler
                )
            )
        }
        return tasks
    }

    /**
     * 停止拨测任务
     * 仅仅负责停止当前正在执行的任务, 以及之后任务的执行
     */
    fun stop() {
        // The flag is set before the current task is stopped, so the callback that the task fires
        // sees stopped in scheduleNext and ends the chain instead of moving on.
        stopped = true
        currentTask?.stop()
    }

    private inner class DetectRunnable(
        private val iterator: Iterator<DetectTask>,
        private val startTime: Long,
        private val lastTime: Long,
        private val onFinish: () -> Unit
    ) : Runnable {
        override fun run() {
            val task = iterator.next()
            // It is recorded before execute so that a stop during the run of the task reaches it.
            currentTask = task
            IKLog.debug(TAG, "开始执行${task.type()} 类型的拨测任务")
            task.execute(startTime.toString(), object : DetectCallback {
                // Interruption and completion are handled the same way: either one clears
                // currentTask and moves on to the next task.
                override fun onInterrupted(msg: String) {
                    currentTask = null
                    IKLog.warn(TAG, "${task.type()} 的拨测任务执行中断，因为：$msg")
                    scheduleNext(iterator, lastTime, startTime, onFinish)
                }

                override fun onComplete() {
                    currentTask = null
                    IKLog.debug(TAG, "${task.type()} 类型的拨测任务已经全部执行完成")
                    scheduleNext(iterator, lastTime, startTime, onFinish)
                }
            })
        }
    }

    /**
     * A singly linked list that only appends: add links the new node after tail, so iteration
     * follows insertion order.
     */
    private class TaskQueue : Iterable<DetectTask> {
        var head: TaskNode? = null
        var tail: TaskNode? = null
        var size = 0

        fun add(task: DetectTask) {
            val node = TaskNode(task, null)
            if (head == null) {
                head = node
                tail = node
            } else {
                tail!!.next = node
                tail = node
            }
            size++
        }

        /**
         * Each iterator starts at the current head and moves only its own cursor, so iterating
         * never changes the list.
         */
        override fun iterator(): Iterator<DetectTask> = TaskIterator(head)

        class TaskNode(
            val task: DetectTask,
            var next: TaskNode?
        )

        class TaskIterator(
            private var node: TaskNode?
        ) : Iterator<DetectTask> {
            override fun hasNext(): Boolean {
                return node != null
            }

            override fun next(): DetectTask {
                val currentNode = node
                if (currentNode == null) {
                    throw IllegalArgumentException("已经没有更多了，请先通过hasNext判断是否有更多任务")
                }
                val task = currentNode.task
                node = currentNode.next
                return task
            }
        }
    }

    private companion object {
        private const val TAG = "LuBanRadar"
    }
}
