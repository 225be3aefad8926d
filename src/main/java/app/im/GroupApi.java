/*
 * Wraps the group endpoints of the IM service as RxJava Observables. Each static method copies
 * fields of a caller-supplied request object into one of the nested request classes, adds its
 * extra, and returns RxNetRequests.requestDirect for that request and the caller's response class.
 * Unlike the conversation and message wrappers, these methods do not log. No state is kept between
 * calls.
 */
package app.im;

import android.text.TextUtils;

import request.ApiUrl;

import app.group.DetailPage;
import app.group.GroupInfoPage;
import app.group.ListPage;
import app.group.MemberPage;
import app.group.ResultPage;
import app.group.SummaryPage;
import app.im.message.MessageWrapper;
import app.obronix.rx.RxNetRequests;

import app.util7.IdGenerator;

import java.util.List;

import app.data.response.ResponseWrapper;

import rx.Observable;

import tech.fenmeria.newimcomponent.api.model.request.GroupCreateRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupCursorRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupIdRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupInviteRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupMemberRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupRequest;

/**
 * <p>
 * 群聊相关 API 接口服务
 */
public class GroupApi {
    /**
     * Fields are private yet set directly by the outer GroupApi methods, which Java allows because
     * the classes are nested.
     */
    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_CREATE_GROUP")
    public static class CreateGroupRequest extends MessageWrapper {
        private String name;
        private String portrait;
        private String request_id;
        private List<Long> member_ids;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_GROUP_DISMISS")
    public static class DismissGroupRequest extends MessageWrapper {
        private long target_id;
    }


    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_JOIN_GROUP")
    public static class JoinGroupRequest extends MessageWrapper {
        private long target_id;
        private List<Long> inviter;
    }


    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_GROUP_MEMBERS")
    public static class GroupMembersRequest extends MessageWrapper {
        private long target_id;
        private String cursor;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_QUIT_GROUP")
    public static class QuitGroupRequest extends MessageWrapper {
        private long target_id;
    }

    @ApiUrl(urlKey = "IMCENTER_MESSAGE_V2_KICKOUT_GROUP")
    public static class KickoutGroupRequest extends MessageWrapper {
        private long target_id;
        private long member_id;
    }

    /**
     * groupRequest is read without a null check, and member_ids takes the caller's list itself
     * rather than a copy.
     */
    static public <T extends GroupInfoPage<?>> Observable<ResponseWrapper<T>>
    createGroup(GroupCreateRequest groupRequest, Class<T> classResponse) {

        CreateGroupRequest request = new CreateGroupRequest();
        request.member_ids = groupRequest.memberIds;
        request.name = groupRequest.groupName;
        request.portrait = groupRequest.portrait;

        // An empty or null uid uses IdGenerator; otherwise the current milliseconds and uid are
        // joined as text, not added, so a clock of 1000 and uid "42" give "100042".
        request.request_id = (TextUtils.isEmpty(groupRequest.uid) ? IdGenerator.generate() : (System.currentTimeMillis() + groupRequest.uid));

        request.extra = groupRequest.extra;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * The reply type is bounded by ListPage; only the group id and extra are sent.
     */
    static public <T extends ListPage<?>> Observable<ResponseWrapper<T>>
    dismissGroup(GroupRequest groupRequest, Class<T> classResponse) {
        DismissGroupRequest request = new DismissGroupRequest();
        request.target_id = groupRequest.groupId;
        request.extra = groupRequest.extra;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * inviter carries the caller's list of ids directly into the request alongside the group id.
     */
    static public <T extends ResultPage<?>> Observable<ResponseWrapper<T>>
    joinGroup(GroupInviteRequest inviteRequest, Class<T> classResponse) {

        JoinGroupRequest request = new JoinGroupRequest();
        request.inviter = inviteRequest.inviter;
        request.target_id = inviteRequest.groupId;
        request.extra = inviteRequest.extra;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * cursor is copied as given; no default is put in place when it is null or empty.
     */
    static public <T extends MemberPage<?, ?>> Observable<ResponseWrapper<T>>
    getGroupMembers(GroupCursorRequest cursorRequest, Class<T> classResponse) {

        GroupMembersRequest request = new GroupMembersRequest();
        request.target_id = cursorRequest.groupId;
        request.cursor = cursorRequest.cursor;
        request.extra = cursorRequest.extra;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * Sends only the group id and extra; the reply is bounded by SummaryPage.
     */
    static public <T extends SummaryPage<?>> Observable<ResponseWrapper<T>>
    quitGroup(GroupIdRequest groupIdRequest, Class<T> classResponse) {

        QuitGroupRequest request = new QuitGroupRequest();
        request.target_id = groupIdRequest.groupId;
        request.extra = groupIdRequest.extra;
        return RxNetRequests.requestDirect(request, classResponse);
    }

    /**
     * Sends both the group id and the member id; the method does not check that they differ or are
     * non-zero.
     */
    static public <T extends DetailPage<?>> Observable<ResponseWrapper<T>>
    kickoutGroupMember(GroupMemberRequest memberRequest, Class<T> classResponse) {

        KickoutGroupRequest request = new KickoutGroupRequest();
        request.target_id = memberRequest.groupId;
        request.member_id = memberRequest.memberId;
        request.extra = memberRequest.extra;


        return RxNetRequests.requestDirect(request, classResponse);
    }
}
