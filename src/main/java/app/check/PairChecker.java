package app.check;

/**
 * Implementations return true when the two strings form a matching pair.
 */
public interface PairChecker {

    /**
     * @return true if pair matched
     */
    boolean check(String a, String b);
}
