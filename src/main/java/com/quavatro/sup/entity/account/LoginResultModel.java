/*
 * Carries a login result, with the user id and session set by the constructor; the other
 * registration fields stay at their defaults (false or null) until assigned directly.
 */
package com.quavatro.sup.entity.account;

import com.quavatro.sup.common.plugin.model.BaseModel;

/**
 * Comment: 登录返回结果
 */
public class LoginResultModel extends BaseModel {

    private static final long serialVersionUID = 1L;
    //注册相关
    public int uid;
    public String session;
    public boolean first_login = false;
    public boolean new_add = false;
    public boolean is_new_device;
    public boolean isVisitor = false;
    public String secret;
    public String phone;
    public String country_code;
    //注册相关end

    public LoginResultModel(int uid, String session) {
        this.uid = uid;
        this.session = session;
    }
}
