/*
 * Provides the user client typed to UserEntity, reachable through a shared instance held by
 * SingletonHolder.
 */
package app.flutter.user;

import app.user.BaseUserClient;
import entity.UserEntity;

public final class NvwaUserManager extends BaseUserClient<UserEntity> {
    public NvwaUserManager(){}
    public static class SingletonHolder{
        public static final NvwaUserManager instance = new NvwaUserManager();
        public static NvwaUserManager getInstance(){
            return instance;
        }
    }
    /**
     * The holder's instance is created when SingletonHolder is first loaded, so the first call
     * here triggers its construction.
     */
    public static NvwaUserManager getInstance() {
        return SingletonHolder.getInstance();
    }

    @Override
    public Class<UserEntity> getUserClass() {
        return UserEntity.class;
    }
}
