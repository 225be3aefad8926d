package com.quavatro.sup.mechanism.user;

import com.quavatro.sup.entity.account.LoginResultModel;

/**
 * 定义用户相关接口
 */
public interface IUserManager {
    /**
     * 返回登录缓存
     */
    LoginResultModel getLoginResult();

    /**
     * @return 获取uid
     */
    int getUid();

    /**
     * @return 用户已登录
     * 判断依据非空 uid非0  session非空
     */
    @Deprecated
    boolean isLogin();

    /**
     * @return 登录是有效的
     */
    boolean isLoginResultValid(LoginResultModel loginResultModel);

    /**
     * @param uid
     * @return uid是否有效
     */
    boolean isValidUid(int uid);

    /**
     * @return 是否游客
     */
    boolean isVisitor();
}
