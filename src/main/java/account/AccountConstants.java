package account;

/**
 * The user part's log tag.
 */
public final class AccountConstants {
    /**
     * Both constants hold the same string, so either name gives the one tag.
     */
    public static final String TAG = "NvwaUser";
    public static final String tag = TAG;

    private AccountConstants() {
    }
}
