package proxy;

import account.UserModel;

import tech.fenmeria.user.NvwaUserProfile;

/**
 * A user model that keeps the login result's JSON as it came (originUserModel).
 */
public class ProxyUserEntity implements UserModel<NvwaUserProfile> {
    /**
     * The login JSON as received; nothing here parses or checks it.
     */
    public String originUserModel;
}
