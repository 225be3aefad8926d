package app.quality;

/**
 * Names of the network-quality levels that app.network3.ConnectionScorer gives: 1 good, 2 bad,
 * 3 unknown, 4 fluctuating, 5 disconnected.
 */
public final class QualityLevels {

    private QualityLevels() {
    }

    public static String nameOf(int level) {
        switch (level) {
            case 1:
                return "good";
            case 2:
                return "bad";
            case 3:
                return "unknown";
            case 4:
                return "fluctuating";
            case 5:
                return "disconnected";
            default:
                // Any other level, such as 0 or 6, comes back as its number, e.g. "6".
                return String.valueOf(level);
        }
    }
}
