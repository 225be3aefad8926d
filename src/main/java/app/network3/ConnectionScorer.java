/*
 * Turns round-trip samples into 0–100 scores and a combined network evaluation. Per-protocol
 * scorers map one sample's timing onto falling score bands through interpolate.
 * computeNetworkReport walks a time-ordered sample list from its newest end and does three things.
 * It averages recent scores with age- and protocol-based weights, counts changes between good and
 * bad samples as instability, and then merges both with the device's connectivity state.
 * Classifications computed on the way are written back into the samples.
 */
package app.network3;

import android.content.Context;

import java.util.LinkedList;
import java.util.ListIterator;

import solmevan.SolmeVanMonitor;
import network.rtt.HttpRttReport;
import network.rtt.SolmeVanReport;
import network.rtt.PingRttReport;
import network.rtt.RttReport;
import network.rtt.TcpRttReport;

// 评价取值：1 好，2 差，3 未知，4 波动，5 断开
public class ConnectionScorer {

    /**
     * Falls linearly from left at start to left - interval at end and never drops below left -
     * interval. For example, left 100, interval 10, value 100 over 50..150 gives 100 - 10*50/100 =
     * 95.
     */
    public static double interpolate(int left, int interval, double value, long start, long end) {
        // 对于指定区间进行插值
        return Math.max(left - interval, left - interval * (value - start) / (end - start));
    }

    /**
     * Steps by age: up to 5 s gives 1, up to 10 s gives 0.6, up to 15 s gives 0.36, and older
     * gives 0. A negative age counts as fresh and gives 1.
     */
    public static double decayFactor(long currentTime, long eventTime) {
        // 衰减函数
        long aging = currentTime - eventTime;
        double score = 0;
        for (int i = 1; i <= 3; i++) {
            if (aging <= 5_000 * i) {
                score = Math.pow(0.6, i - 1);
                break;
            }
        }
        return score;
    }

    // 按协议加权，样本越新权重越大
    public static double weightByProtocol(String protocol, long now, long time) {
        // Age is floored at 10 ms, so the base weight is at most 100 and always positive. For
        // example, a 500 ms old sample starts at 2.
        double weight = 1_000d / Math.max(now - time, 10);
        // tcp scales by 1.75 and ping by 0.64; other protocols keep the base weight. A null
        // protocol makes the string switch throw NullPointerException.
        switch (protocol) {
            case "tcp":
                weight *= 2.75d - 1;
                break;
            case "ping":
                weight *= 0.64d;
                break;
            default:
        }
        return weight;
    }

    /**
     * Bands are continuous: 100 below best, then 100→90, 90→50 and 50→5 across the next three
     * ranges, then a flat 5 at or beyond bad. A non-positive input means no measurement (-1).
     */
    public static int rangeScore(double input, long best, long normal, long stable, long bad) {
        // 每一个区间对应一个评分区间
        if (input <= 0) {
            return -1;
        } else if (input < best) {
            return 100;
        } else if (input < normal) {
            // 上限为 100
            return (int) interpolate(100, 10, input, best, normal);
        } else if (input < stable) {
            // 上限为 90
            return (int) interpolate(90, 40, input, normal, stable);
        } else if (input < bad) {
            // 上限为 50
            return (int) interpolate(50, 45, input, stable, bad);
        } else {
            return 5;
        }
    }

    public static int httpScore(HttpRttReport item) {
        if (item == null) return -1;

        double size = item.sizeInKB;
        if (size < 0d) return -1;

        double rtt = item.rtt;

        // Larger payloads get looser thresholds. For example, a 30 KB transfer at 600 ms falls in
        // the 400..800 band: 90 - 40*200/400 = 70.
        if (size <= 10) {
            return rangeScore(rtt, 50, 150, 450, 10_000);
        } else if (size <= 50) {
            return rangeScore(rtt, 80, 400, 800, 10_000);
        } else if (size <= 100) {
            return rangeScore(rtt, 150, 550, 1_500, 10_000);
        } else if (size <= 200) {
            return rangeScore(rtt, 300, 800, 5_000, 10_000);
        }
        // Sizes above 200 KB are not scored.
        return -1;
    }

    /**
     * Scores a wait time from 0 ms (100) down to 2 s. For example, 300 ms: 70 - 20*60/160 = 62.5,
     * truncated to 62. Negative input gives -1.
     */
    public static int latencyScore(double rtt) {
        if (rtt < 0) {
            return -1;
        } else if (rtt < 40) {
            return (int) interpolate(100, 10, rtt, 0, 40);
        } else if (rtt < 120) {
            return (int) interpolate(90, 10, rtt, 40, 120);
        } else if (rtt < 240) {
            return (int) interpolate(80, 10, rtt, 120, 240);
        } else if (rtt < 400) {
            return (int) interpolate(70, 20, rtt, 240, 400);
        } else if (rtt < 1_000) {
            return (int) interpolate(50, 40, rtt, 400, 1_000);
        } else if (rtt < 2_000) {
            return (int) interpolate(10, 10, rtt, 1_000, 2_000);
        }
        // Two seconds or more scores 0.
        return 0;
    }

    /**
     * Takes a PingRttReport; scoreEntry routes PingRttReport samples here. An rtt at or below 1e-4
     * counts as unmeasured.
     */
    public static int tcpScore(PingRttReport item) {
        if (item == null) return -1;

        double rtt = item.rtt;
        if (rtt <= 1e-4d) return -1;

        if (rtt < 30) {
            return (int) interpolate(100, 10, rtt, 0, 30);
        } else if (rtt < 130) {
            return (int) interpolate(90, 10, rtt, 30, 130);
        } else if (rtt < 240) {
            return (int) interpolate(80, 20, rtt, 130, 240);
        } else if (rtt < 1_000) {
            return (int) interpolate(60, 40, rtt, 240, 1_000);
        } else if (rtt < 2_000) {
            return (int) interpolate(20, 20, rtt, 1_000, 2_000);
        }
        return 0;
    }

    /**
     * Takes a TcpRttReport with slightly different band edges, e.g. 500 ms gives 60 - 40*270/650 =
     * 43.4, truncated to 43.
     */
    public static int pingScore(TcpRttReport item) {
        if (item == null) return -1;

        double rtt = item.rtt;
        if (rtt <= 0.0001) return -1;

        if (rtt < 30) {
            return (int) interpolate(100, 10, rtt, 0, 30);
        } else if (rtt < 140) {
            return (int) interpolate(90, 10, rtt, 30, 140);
        } else if (rtt < 230) {
            return (int) interpolate(80, 20, rtt, 140, 230);
        } else if (rtt < 880) {
            return (int) interpolate(60, 40, rtt, 230, 880);
        } else if (rtt < 2_000) {
            return (int) interpolate(20, 20, rtt, 880, 2_000);
        }
        return 0;
    }

    /**
     * Anything that matches none of the three types, including null, scores -1.
     */
    public static int scoreEntry(RttReport item) {
        if (item instanceof TcpRttReport) {
            return pingScore((TcpRttReport) item);
        } else if (item instanceof PingRttReport) {
            return tcpScore((PingRttReport) item);
        } else if (item instanceof HttpRttReport) {
            return httpScore((HttpRttReport) item);
        }
        return -1;
    }

    /**
     * 最近 5s 内样本等待时间的加权平均评分
     *
     * @param now  基准时间
     * @param list 列表
     * @return 评分，无有效样本时为 -1
     */
    public static int weightedScore(long now, LinkedList<HttpRttReport> list) {
        // A null or empty list has no score.
        if (list == null || list.size() == 0) {
            return -1;
        }

        double score = 0d;
        double totalWeight = 0d;
        boolean hasEnoughSamples = false;
        // Starts at the tail and stops at the first sample older than 5 s, so the list must be
        // ordered oldest to newest.
        ListIterator<HttpRttReport> it = list.listIterator(list.size());

        while (it.hasPrevious()) {
            HttpRttReport cur = it.previous();
            if (cur == null) continue;

            if (now - cur.time > 5_000) {
                break;
            }

            // Scores waitTime rather than rtt; a negative wait time is skipped.
            int line = latencyScore(cur.waitTime);
            if (line == -1) {
                continue;
            }
            hasEnoughSamples = true;

            double w = weightByProtocol(cur.protocol, now, cur.time);
            score += line * w;
            totalWeight += w;
        }

        // totalWeight is positive whenever a sample was counted, because every weight is positive.
        return hasEnoughSamples ? (int) (score / totalWeight) : -1;
    }

    // 检查在 resolution 毫秒内是否有有效的请求
    public static boolean hasRecentValidSample(long now, LinkedList<RttReport> list, long resolution) {
        if (list == null || list.size() == 0) {
            return false;
        }

        ListIterator<RttReport> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            RttReport cur = it.previous();
            if (cur == null) continue;

            if (now - cur.time > resolution) {
                break;
            }

            // Valid means rtt strictly between 0.0001 and 10,000 ms. Null entries are skipped, and
            // the walk stops at the first sample older than resolution.
            if (0.0001 < cur.rtt && cur.rtt < 10_000) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建时采用未知评价，需要的时候用当前方法补算。
     */
    public static int classifyQuality(RttReport i) {
        // 无效的 rtt 视为未知
        if (i == null || i.rtt < 1e-4) {
            return 3;
        }
        // 不同的请求，分数线并不相同，不能用一刀切的方法
        long timeout = timeoutForProtocol(i.protocol);
        // HTTP samples count as good when httpScore reaches 30, which requires an HttpRttReport
        // instance. Other protocols are good when rtt is within the protocol timeout. protocol
        // must be non-null.
        boolean ok = i.protocol.equals("http") ? httpScore((HttpRttReport) i) >= 30 : i.rtt <= timeout;
        return ok ? 1 : 2;
    }

    /**
     * ping tolerates 200 ms; every other protocol gets 1,000 ms.
     */
    public static long timeoutForProtocol(String protocol) {
        switch (protocol) {
            case "ping":
                return 200;
            default:
                return 1_000;
        }
    }

    public static SolmeVanReport computeNetworkReport(long now, LinkedList<RttReport> list) {
        Context context = SolmeVanMonitor.getInstance().getContext();
        // Disconnection is only assumed when a context exists and reports no usable network.
        boolean mustBeDisconnected = context != null && !NetworkUtils.isNetworkAvailable(context);
        // 1. 空列表检查
        if (list == null) {
            return mustBeDisconnected ? new SolmeVanReport(5) : new SolmeVanReport(3);
        }

        // Every field not set below stays as this constructor leaves it.
        SolmeVanReport report = new SolmeVanReport(3);

        double scoreSum = 0d;
        double scoreWeight = 0d;
        boolean hasScore = false;
        //当前状态
        RttReport previous = null;
        double stabilityPenalty = 0d;
        // 历史稳定性打分
        int listLength = 0;
        ListIterator<RttReport> it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            RttReport cur = it.previous();
            if (cur == null) continue;

            long time = now - cur.time;
            // Only samples from the last 5 s feed the delay score. A non-positive rtt here skips
            // the sample for stability too.
            if (time <= 5_000) {
                // 通常下，不应出现负数
                if (cur.rtt <= 0) {
                    continue;
                }

                int line = scoreEntry(cur);
                if (line != -1) {
                    hasScore = true;

                    double w = weightByProtocol(cur.protocol, now, cur.time);
                    scoreSum += line * w;
                    scoreWeight += w;
                }
            }
            // Samples between 5 s and 15 s old still count for stability.
            if (time > 15_000) { // 15s
                break;
            }

            // Unknown classifications are computed once and stored back into the sample, so later
            // calls reuse them.
            if (cur.reportVersion == 3) {
                // 当版本号是未知时，重新计算
                cur.reportVersion = classifyQuality(cur);
            }

            int version = cur.reportVersion;
            if (version == 3) {
                continue;
            }
            // Only samples classified good or bad are counted.
            listLength += 1;

            // 判断是否需要扣分
            if (previous == null) {
                previous = cur;
            } else if (previous.reportVersion != version) {
                //评分越远越小
                stabilityPenalty += decayFactor(now, cur.time);
                previous = cur;
            }

        }

        // 计算得到当前网络
        if (hasScore) {
            report.delayScore = (int) (scoreSum / scoreWeight);
            // A delay score of 50 or more is good.
            report.delayEvaluation = report.delayScore >= 50 ? 1 : 2;
        }

        // 计算历史稳定性（看波动）
        if (listLength >= 3) {
            // For example, four classified samples within 5 s, classed 1,2,1,1 from newest, change
            // twice. That gives 100 - (int)(200/3) = 34, which still rates as stable.
            int penalty = listLength - 1;
            report.stabilityScore = 100 - (int) (stabilityPenalty * 100d / penalty);
            report.stabilityEvaluation = report.stabilityScore >= 33 ? 1 : 2;
        } else if (listLength >= 2 && stabilityPenalty == 0) {
            // 样本较少但没有波动
            report.stabilityScore = 90;
            report.stabilityEvaluation = 1;
        }
        // 附加重要条件：最近 15s 是否有联网请求
        // 检查在 15s 内是否有有效的请求（大于 0 并小于 10s）
        if (mustBeDisconnected && !hasRecentValidSample(now, list, 15_000)) {
            report.solmeVan = 5;
            return report;
        }
        //评分组合
        if (report.delayEvaluation == 2) {
            report.solmeVan = 2;
        } else if (report.delayEvaluation == 1 && report.stabilityEvaluation == 1) {
            report.solmeVan = 1;
        } else if (report.delayEvaluation == 1 && report.stabilityEvaluation == 2) {
            report.solmeVan = 4;
        }
        return report;
    }
}
