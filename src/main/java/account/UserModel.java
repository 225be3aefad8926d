package account;

import tech.fenmeria.user.NvwaUserProfile;

/**
 * A user model that the user client parses from the login result; P is its profile type.
 */
public interface UserModel<P extends NvwaUserProfile> {
}
