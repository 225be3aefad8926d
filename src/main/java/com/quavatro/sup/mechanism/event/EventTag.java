/*
 * Deprecated integer message codes, grouped by comments into numeric bands: 1000s for sessions,
 * 2000s for live and UI notifications, 3000s for room and music events, 50xxx for user changes,
 * plus one code at 9015. Every value shown is distinct, so each code identifies one event.
 */
package com.quavatro.sup.mechanism.event;

@Deprecated
public class EventTag {
    /**
     * 消息相关-1000
     */
    public static final int SESSION_LOGGED_IN = 1001;
    public static final int SESSION_LOGGED_OUT = 1002;

    /**
     * 直播相关-2000
     */
    public static final int NOTIFY_CERTIFICATION_UPLOAD_CROP_FINISH = 2098;
    public static final int NOTIFY_UPLOAD_IDCARD_CROP_FINISH = 2097;
    public static final int NOTIFY_USER_LIVE_RECORD_DELETED = 2087;       // 直播录像删除通知
    public static final int NOTIFY_LIVE_FINISH = 2088;       // 直播结束
    public static final int NOTIFY_ACTIVITY_ONRESUME = 2089;
    public static final int NOTIFY_ACTIVITY_ONPAUSE = 2090;

    public static final int NOTIFY_UPLOAD_TO_PHOTOALBUM_CROP_FINISH = 2078;       // Home碎片上传IM照片框选 完成通知
    public static final int NOTIFY_CONVERSION_DIAMONDS_SUCCESS = 2079;       // 钻石兑换成功
    public static final int NOTIFY_PORTRAIT_CROP_FINISH = 2070;       // 上传头像框选 完成通知
    /**
     * Values in the 2000 band are not sequential, so a new code must be checked against every
     * constant here, not just its neighbours.
     */
    public static final int NOTIFY_NETWORK_STATE_CHANGE_FROM_RECEIVER = 2050;
    public static final int NOTIFY_HALL_GOTO_HOT = 2081;
    public static final int NOTIFY_USER_FROM_PUSH = 2082;

    /**
     *  Tag 50xxx 用户相关
     */
    public static final int NOTIFY_USER_FOLLOW_CHANGE = 50102;
    public static final int NOTIFY_USER_INFO_UPDATE = 50103;


    /**
     * 房间相关-3000
     */
    public static final int NOTIFY_ROOM_KICKED = 3014;
    public static final int NOTIFY_ROOM_JOIN_FAIL = 3015;
    public static final int NOTIFY_ROOM_JOIN_SUCCESS = 3016;
    public static final int NOTIFY_ROOM_PHONE_IN = 3030;
    public static final int NOTIFY_ROOM_PHONE_OUT = 3031;
    public static final int NOTIFY_ROOM_PIC_UPLOADED_COMPLETE = 3035;
    public static final int NOTIFY_NEW_ROOM_USERINFO_DIALOG = 3036;
    public static final int NOTIFY_SECRET_LIVE_FRIEND_STATUS_CHANGED = 3037;
    public static final int NOTIFY_APP_EXIT = 3023;
    public static final int NOTIFY_HOME_SHOW = 3026;
    public static final int NOTIFY_LIVE_END = 3027;

    public static final int NOTIFY_NEW_LIVE_RECORD_DIALOG = 3050;

    //soundcloud播放的音乐module
    public static final int SDJ_DOWNLOAD_TRACK_FINISH = 3007;        // 下载音乐完成
    public static final int SDJ_DOWNLOADED_TRACK_DELETED = 3008;        // 下载音乐删除
    public static final int SDJ_DOWNLOADED_TRACK_CHOSEN = 3009;        // 选择播放下载音乐
    public static final int SDJ_MUSIC_PLAY_COMPLETE = 3010;        // 播放完成
    public static final int SDJ_HEADSET_PLUG = 3011;        // 耳机插拔
    public static final int SDJ_DOWNLOAD_TRACK_START = 3012;        // 下载音乐开始
    public static final int SDJ_LIVE_START = 3013;        // 直播开始
    public static final int SDJ_MUSIC_PLAY_START = 3056;        // 播放开始

    public static final int AUDIO_PLAYLIST_CHANGED = 3097;        // 播放列表发生变化

    //SDK回调的消息module
    public static final int SDK_SESSION_SETPORTRAIT_COMPLETE = 1011;        // 设置头像完成

    /**
     * 是否是邀请好友
     */
    public static final int IS_INVITE_FRIEND = 9015;
}
