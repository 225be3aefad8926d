package account;

/**
 * The base of the account API classes (PhoneAccountManager); it adds nothing of its own.
 */
public abstract class BaseAccountApi {
}
