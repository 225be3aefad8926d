/*
 * Detects a shake from accelerometer readings. start registers this object for the default
 * accelerometer at the fastest rate. Each reading is classified by isShaking and appended to a
 * SampleWindow, a time-bounded linked list whose nodes are reused through a NodePool. When the
 * window spans a quarter second and about three quarters of its samples are accelerating, the
 * window is emptied and the listener is called. stop unregisters and resets, so start can register
 * again.
 */
package tech.fenmeria.log.upload.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇动作检测器。
 * 通过 start() 注册到 SensorManager，在 onSensorChanged() 中收集加速度样本，
 * 并监测合适的晃动模式。如果监测到有效晃动，就调用 listener 的回调。
 */
public class ShakeDetector implements SensorEventListener {
    // 加速度阈值（m/s²）
    public int threshold = 13;
    /**
     * This is non-null only while registered, and start and stop use it as the running flag.
     */
    public Sensor accelerometer;
    public SensorManager sensorManager;
    public final DetectorListener listener;
    public final SampleWindow window = new SampleWindow();

    public ShakeDetector(DetectorListener listener) {
        this.listener = listener;
    }

    // 如果加速度超过阈值，就返回 true。
    public final boolean isShaking(SensorEvent event) {
        // This is the squared magnitude, compared with the squared threshold so no square root is
        // needed. The bound is 169: a reading of (10, 9, 0) gives 181 and counts, while (9, 9, 0)
        // gives 162 and does not.
        float force = event.values[0] * event.values[0]
                + event.values[1] * event.values[1]
                + event.values[2] * event.values[2];
        return force > threshold * threshold;
    }

    /**
     * 启动摇一摇检测。
     * 此方法为默认加速度传感器注册 onSensorChanged (SensorEvent) 回调。
     */
    public boolean start(SensorManager manager) {
        // Calling start again while registered returns true without registering a second time.
        if (accelerometer != null) {
            return true;
        }
        accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 找到加速度传感器时才注册监听。
        if (accelerometer != null) {
            sensorManager = manager;
            manager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        // This is false when the device has no accelerometer, in which case nothing is registered.
        return accelerometer != null;
    }

    /**
     * 停止摇一摇检测。
     * 这将取消注册内部传感器监听器，以防止更多摇一摇事件到达。
     */
    public void stop() {
        if (accelerometer != null) {
            window.clear();
            sensorManager.unregisterListener(this, accelerometer);
            // Clearing both fields lets a later start register again, and calling stop before
            // start does nothing.
            sensorManager = null;
            accelerometer = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Timestamps are in nanoseconds, so the window's 500000000 and 250000000 mean 0.5 s and
        // 0.25 s.
        final long now = event.timestamp;
        final boolean accelerating = isShaking(event);
        window.addSample(now, accelerating);
        // 确保符合所有条件后再调用回调。
        if (window.hasShakePattern()) {
            // Emptying the window first means the next shake must be built from fresh samples, so
            // one long shake does not fire on every reading.
            window.clear();
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 什么都不做。
    }

    /**
     * ShakeDetector 的接口
     */
    public interface DetectorListener {
        // 当检测到摇一摇时，ShakeDetector 会调用此接口。
        void onShake();
    }

    /**
     * 单一的传感器读数。
     */
    public static class Sample {
        public long timestamp; // 样本所采集的时间。
        public boolean accelerating; // 读数是否符合摇一摇条件。
        public Sample next; // 链接列表中的下一个样本。
    }

    /**
     * 为链表对象实现回收池。
     */
    public static class NodePool {
        public Sample head;

        /**
         * Pops the free list or allocates when it is empty; the caller must reset every field, as
         * addSample does.
         */
        public Sample obtain() {
            Sample node = head;
            if (node == null) {
                node = new Sample();
            } else {
                head = node.next;
            }
            return node;
        }

        /**
         * Overwrites the node's next link, so callers read next before recycling.
         */
        public void recycle(Sample node) {
            node.next = head;
            head = node;
        }
    }

    /**
     * 传感器样本滑动窗口。
     */
    public static class SampleWindow {
        private static final int MIN_WINDOW_SIZE = 4; // 窗口大小小于此数字则不考虑摇动。

        public Sample head; // 链接列表中第一个样本。
        public Sample tail; // 链接列表中最后一个样本。
        public int size; // 样本窗口中的样本计数。
        public int accelCount; // 满足加速条件的样本计数。
        public final NodePool pool = new NodePool();

        /**
         * 在最后一个样本的末尾添加新样本。
         *
         * @param timestamp    新样本的时间。
         * @param accelerating 新样本是否满足加速条件。
         */
        public void addSample(long timestamp, boolean accelerating) {
            // Eviction runs before the append, so staleness is judged against the new reading's
            // time.
            evictOld(timestamp - 500000000); // 传递 0.5 秒前的时间。
            // 从回收池获取一个节点并初始化它。
            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.accelerating = accelerating;
            sample.next = null;
            // 将其链接到末尾的链接列表中。
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            // 如果必要，它也会成为这个列表的头。
            if (head == null) {
                head = sample;
            }
            // 更新总计数和加速计数。
            ++size;
            if (accelerating) {
                ++accelCount;
            }
        }

        /**
         * 清除样本窗口的所有样本。
         */
        public void clear() {
            while (head != null) {
                Sample sample = head;
                head = sample.next;
                pool.recycle(sample);
            }
            tail = null;
            size = 0;
            accelCount = 0;
        }

        /**
         * 删除早于指定时间的样本。
         *
         * @param cutoff 时间范围的边缘。
         */
        public void evictOld(long cutoff) {
            // 只有当有足够的样本可以考虑移除它们时才这样做。
            while (size >= MIN_WINDOW_SIZE && head != null
                    && cutoff - head.timestamp > 0) {
                // 删除最早的样本。
                final Sample oldest = head;
                // The loop stops once three samples remain, so the oldest readings survive even
                // past the cutoff. Example: at time 1,000,000,000 the cutoff is 500,000,000, and a
                // head stamped 400,000,000 is dropped.
                if (oldest.accelerating) {
                    --accelCount;
                }
                --size;
                // 链接列表中删除。
                head = oldest.next;
                if (head == null) {
                    // The tail is reset when the list becomes empty, so the next addSample does
                    // not link onto a recycled node.
                    tail = null;
                }
                // 将它送到回收池。
                pool.recycle(oldest);
            }
        }

        /**
         * 检查当前样本窗口是否满足晃动模式。
         *
         * @return 如果满足晃动模式，则为 true；否则为 false。
         */
        public boolean hasShakePattern() {
            // 最后一个样本和第一个样本必须相差至少 1/4 秒。
            final long SHAKE_WINDOW_TIME_INTERVAL = 250000000;
            // The span is measured from the oldest to the newest retained sample.
            final boolean longEnough = tail != null && head != null
                    && tail.timestamp - head.timestamp >= SHAKE_WINDOW_TIME_INTERVAL;
            // Otherwise the threshold is size/4 + size/2, each floored by the shifts: 10 samples
            // need 2 + 5 = 7 accelerating, and 5 samples need 1 + 2 = 3.
            if (!longEnough) {
                return false;
            }
            // 至少 3/4 的样本必须处于加速状态。
            return accelCount >= ((size >> 2) + (size >> 1));
        }
    }
}
