/*
 * Keeps the logged-in IM user in one shared session and ties login and logout to the long
 * connection and HostUidStore. initialize registers push and conversation listeners once. login
 * validates and stores the user, notifies userInfoManager and subscribes. logout unsubscribes,
 * deletes the account record for the current uid, and clears both user fields and HostUidStore.
 */
package im.core;

import app.chat.ConversationManager;
import app.chat.GroupRequestHandler;
import app.chat.ImChatRepository;
import app.chat.UserInfoManager;
import app.data.UserValidator;
import app.im.ImLongConnectManager;
import app.im.model.DefaultUserInfo;
import app.im.model.UserInfo;
import app.im.repo.ImRepository;
import app.log2.IKLog;
import app.util7.HostUidStore;

import java.util.Map;

/**
 * IM登陆的SDK
 */
public class ImUserSession {

    /**
     * 当前聊天账号
     */
    public Object currentUser;

    /**
     * Zero means not yet known, and getCurrentUid then falls back to HostUidStore.
     */
    public long currentUid;

    public ImChatRepository chatManager = new ImChatRepository();

    public GroupRequestHandler groupManager = new GroupRequestHandler();

    public ConversationManager conversationManager = new ConversationManager();

    public UserInfoManager userInfoManager = new UserInfoManager();

    public long getCurrentUid() {
        // A zero uid triggers a reload from HostUidStore on every call until a nonzero value comes
        // back.
        if (currentUid == 0){
            currentUid = HostUidStore.getHostUid();
        }
        return currentUid;
    }

    /**
     * A nested holder, so the shared session is created when SessionHolder is first used.
     */
    public static class SessionHolder{
        public static final ImUserSession instance = new ImUserSession();
        public static ImUserSession getInstance(){
            return instance;
        }
    }

    public ImUserSession(){
    }

    public static ImUserSession getInstance(){
        return SessionHolder.getInstance();
    }

    /**
     * 防止重复初始化的标志位
     */
    public boolean initialized = false;

    public void initialize() {
        if(initialized){
            IKLog.error("NWIMSDK", "IM SDK 已经初始化过了，请勿重复调用初始化方法");
            return;
        }
        initialized = true;
        chatManager.registerPushListener();
        conversationManager.initEventListeners();
    }

    public <T extends UserInfo> void login(T user){
        UserValidator.validateUser(user);
        setUser(user);
        //用户事件回调
        userInfoManager.updateUser(user);
        //订阅长连接
        ImLongConnectManager.getInstance().subscribe();
    }


    public void logout(){
        //取消订阅长连接
        ImLongConnectManager.getInstance().unsubscribe();
        currentUser = null;
        // getCurrentUid runs before currentUid is zeroed, so the account deleted is the logged-in
        // one, possibly read back from HostUidStore.
        ImRepository.getInstance().deleteAccount(getCurrentUid());
        currentUid = 0L;
        HostUidStore.clear();
    }

    /**
     * 设置当前用户
     */
    public <T extends UserInfo> void setUser(T user){
        HostUidStore.setHostUid(user.uid);
        if (user instanceof DefaultUserInfo){
            //默认用户模型时，把originUserModel解析为Map作为当前用户
            currentUser = UserInfo.fromJsonToObj(((DefaultUserInfo)user).originUserModel, Map.class);
        }else{
            //其他模型直接作为当前用户
            currentUser = user;
        }
        currentUid = user.uid;
    }

    /**
     * 更新用户信息
     */
    public <T extends UserInfo> void updateUser(T user){
        UserValidator.validateUser(user);
        // Only an update for the same uid replaces the stored user; updates for other users still
        // reach userInfoManager.
        if (currentUid == user.uid){
            setUser(user);
        }
        userInfoManager.updateUser(user);
    }


    /**
     * 返回当前用户
     */
    public <T> T getCurrentUser(){
        return (T) currentUser;
    }
}
