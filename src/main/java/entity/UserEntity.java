package entity;

import account.UserModel;

import tech.fenmeria.user.NvwaUserProfile;

/**
 * The user as Dart sees it: the login result's JSON kept as it came (originUserModel), so that
 * every key of it goes back to Dart.
 */
public class UserEntity implements UserModel<NvwaUserProfile> {
    /**
     * Raw JSON text, not parsed here, so no key is lost.
     */
    public String originUserModel;
}
