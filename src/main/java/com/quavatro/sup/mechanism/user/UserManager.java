/*
 * Singleton that answers login questions from a LoginResultModel loaded lazily from serialized
 * files. A login is valid when the model is non-null, its uid differs from INVALID_UID (0) and its
 * session is non-empty. Public reads lock the instance; Java monitors are reentrant, so getUid can
 * call isLogin while holding the lock.
 */
package com.quavatro.sup.mechanism.user;

import android.text.TextUtils;

import com.quavatro.sup.common.util.SerializeUtil;
import com.quavatro.sup.entity.account.LoginResultModel;

/**
 * 基于LoginResultModel的用户模块
 */
public class UserManager implements IUserManager {
    private static final String TAG = "UserManager";

    public static final int INVALID_UID = 0;

    private static final UserManager MANAGER = new UserManager();

    private final LoginResultVariable loginInfoVar = new LoginResultVariable();

    private UserManager() {
    }


    @Override
    public LoginResultModel getLoginResult() {
        synchronized (this) {
            return loginInfoVar.get();
        }
    }

    /**
     * @return 当前用户uid 可能为无效
     */
    @Override
    public int getUid() {
        synchronized (this) {
            // Checking isLogin first means a model with a uid but an empty session still yields
            // INVALID_UID.
            if (!isLogin()) return INVALID_UID;
            LoginResultModel model = getLoginResult();
            return model != null ? model.uid : INVALID_UID;
        }
    }

    @Deprecated
    @Override
    public boolean isLogin() {
        synchronized (this) {
            return isLoginResultValid(getLoginResult());
        }
    }

    @Override
    public boolean isLoginResultValid(LoginResultModel loginResultModel) {
        return loginResultModel != null
                && isValidUid(loginResultModel.uid)
                && !TextUtils.isEmpty(loginResultModel.session);
    }


    public static class LoginResultVariable {
        private volatile LoginResultModel mModel;

        private LoginResultVariable() {
        }

        public LoginResultModel get() {
            // A load happens only while the cache is null. A missing or failed read is retried on
            // the next call, but once a model is loaded this class never reloads it.
            if (mModel == null) {
                // 先读登录用户的缓存，没有再读游客的缓存
                try {
                    mModel = SerializeUtil.deserialize(SerializeUtil.getLoginResultSerializePath(), LoginResultModel.class);
                    if (null == mModel) {
                        mModel = SerializeUtil.deserialize(getLoginKey(), LoginResultModel.class);
                    }
                } catch (Exception ignored) {
                }
            }
            return mModel;
        }

        private String getLoginKey() {
            return SerializeUtil.getLoginResultVisitorSerializePath();
        }
    }

    /**
     * @return 用户管理器的实例
     */
    public static UserManager ins() {
        return MANAGER;
    }


    @Override
    public boolean isValidUid(int uid) {
        return uid != INVALID_UID;
    }

    /**
     * @return 是否游客
     */
    @Override
    public boolean isVisitor() {
        LoginResultModel model = getLoginResult();
        // With no cached login at all, the user counts as a visitor.
        return model == null || model.isVisitor;
    }

}
