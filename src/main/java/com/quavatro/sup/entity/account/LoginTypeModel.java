/*
 * Wraps a single login-type string, set through the constructor, as a BaseModel value.
 */
package com.quavatro.sup.entity.account;

import com.quavatro.sup.common.plugin.model.BaseModel;

/**
 * 快速注册的实体
 */
public class LoginTypeModel extends BaseModel {

    private static final long serialVersionUID = 1L;

    public String login_type; //返回登录类型

    public LoginTypeModel(String login_type) {
        this.login_type = login_type;
    }
}
