/*
 * Polls a ServiceInfoSource on the main looper, with a period that depends on how the last request
 * ended. In BaseRefreshStrategy each Handler message type stands for a period (0 is 3 s, 2 is 20
 * s, and any other is 10 min). A message runs a refresh and then sends itself again after that
 * period. Each request callback clears the queue and sends its own message: success in the first
 * two minutes leads to 3 s, success later leads to 20 s, and failure sets paused and leads to 10
 * min. ControllableRefreshStrategy remembers the last provider and only starts polling while
 * enabled is true.
 */
package service.refresh;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log2.IKLog;

/**
 * 刷新策略接口
 * 定义刷新的时机和方式
 */
public interface RefreshStrategy {

    /**
     * 启动刷新
     *
     * @param provider 数据提供者，用于发起请求
     */
    void start(ServiceInfoSource provider);

    /**
     * 停止刷新
     */
    void stop();


    /**
     * 可控制的刷新策略
     * 在默认策略基础上增加enable控制
     */
    class ControllableRefreshStrategy extends BaseRefreshStrategy {

        /**
         * It starts out false, so start only records the provider until setEnabled(true) is
         * called.
         */
        public volatile boolean enabled;

        /**
         * The last provider passed to start. stop does not clear it, so turning the strategy off
         * and on again resumes with the same source.
         */
        public volatile ServiceInfoSource provider2;

        @Override
        public void start(ServiceInfoSource provider) {
            this.provider2 = provider;
            if (enabled) {
                super.start(provider);
            }
        }

        public void setEnabled(boolean enabled) {
            IKLog.debug("IkServiceInfo#ControllableRefreshStrategy", "setEnable: " + enabled);
            this.enabled = enabled;
            ServiceInfoSource provider = this.provider2;
            // If setEnabled(true) comes before any start, only the flag is stored, and the later
            // start call begins polling.
            if (enabled) {
                if (provider != null) {
                    start(provider);
                }
            }
            if (!enabled) {
                if (provider != null) {
                    // Disabling clears the base provider, so replies still in flight are ignored,
                    // but provider2 is kept.
                    stop();
                }
            }
        }

        @Override
        public void stop() {
            super.stop();
        }
    }

    /**
     * 基础策略实现
     * 使用Handler实现定时刷新
     */
    class BaseRefreshStrategy implements RefreshStrategy {

        // 当前数据提供者
        public ServiceInfoSource provider;

        // 定时刷新任务
        public final Runnable refreshTask = this::refresh;

        // Handler用于定时调度
        public final Handler handler;
        // 标记是否已暂停（请求失败后）
        public volatile boolean paused = false;

        // 开始计时的时间（用于判断是否超过2分钟）
        public volatile long startTime = 0;

        // 当前刷新间隔（毫秒）
        public volatile long interval = 0;


        public BaseRefreshStrategy(){
            // The Handler is bound to the main looper, so handleMessage and refreshTask always run
            // on the main thread.
            handler = createHandler();
        }

        @Override
        public void start(ServiceInfoSource provider) {
            this.provider = provider;
            // 启动刷新（立即执行一次）
            handler.removeCallbacksAndMessages(null);
            // Clearing the queue first keeps a single self-sending message chain. Message 1
            // refreshes at once and, if no callback replaces it, again every 10 minutes.
            handler.sendEmptyMessage(1);
        }

        @Override
        public void stop() {
            handler.removeCallbacksAndMessages(null);
            // With provider set to null, a refresh that is still queued returns early, and late
            // callbacks fail the provider check.
            provider = null;
        }

        private void refresh() {
            ServiceInfoSource provider = this.provider;
            if (provider == null) {
                return;
            }
            // startTime is set only on the first refresh and is never reset by start or stop, so
            // the two-minute window counts from this instance's first request.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            provider.request(new ServiceInfoSource.ServiceInfoCallback() {
                @Override
                public void onUpdate(String serviceInfo) {
                    // Replies are ignored once paused is set, and also when they belong to a
                    // provider that has since been stopped or replaced.
                    if (paused || BaseRefreshStrategy.this.provider != provider) return;

                    long currentTime = System.currentTimeMillis();
                    // For example, a first refresh at 0 s and a success at 90 s schedule message 0
                    // in 3 s, while a success at 125 s schedules message 2 in 20 s.
                    if ((currentTime - startTime) > T2_MIN) {
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(2, T20_S);
                        if (interval != T20_S) {
                            interval = T20_S;
                            IKLog.debug("ServiceInfo", String.format("当前Service更新频率 = %s s", interval / 1000));
                        }
                    } else {
                        // 重新开始刷新
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(0, T3_S);
                        if (interval != T3_S) {
                            interval = T3_S;
                            IKLog.debug("ServiceInfo", String.format("当前Service更新频率 = %s s", interval / 1000));
                        }
                    }


                }

                @Override
                public void onFailure() {
                    if (paused || BaseRefreshStrategy.this.provider != provider) return;

                    // paused is never cleared here. From now on callbacks return early, and
                    // message 1 alone keeps the refreshes going every 10 minutes.
                    paused = true;
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(1, T10_MIN);
                    if (interval != T10_MIN) {
                        interval = T10_MIN;
                        IKLog.debug("ServiceInfo", String.format("当前Service更新频率 = %s s", interval / 1000));
                    }
                }


            });
        }

        /**
         * All intervals are in milliseconds.
         */
        private static final long T20_S = 20000;
        private static final long T3_S = 3000;
        private static final long T2_MIN = 120000;
        private static final long T10_MIN = 600000;

        /**
         * 创建定时Handler
         */
        public final Handler createHandler() {
            return new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                    long time = T10_MIN;
                    if (what == 0) {
                        time = T3_S;
                    } else if (what == 2) {
                        time = T20_S;
                    }


                    // interval is only used to log a change of period.
                    if (interval != time) {
                        interval = time;
                        IKLog.debug("ServiceInfo", String.format("当前Service更新频率 = %s s", interval / 1000));
                    }

                    // The refresh is posted as a separate task, and then the same message is sent
                    // again. A later callback removes both and puts its own message in place.
                    post(refreshTask);
                    sendEmptyMessageDelayed(what, time);
                }
            };
        }
    }
}
