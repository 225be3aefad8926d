/*
 * Validates group requests for creating, dismissing, joining, quitting, listing members and
 * removing members, sends each through GroupApi, and reports the outcome to an ItemResultCallback.
 * Each method checks its input first and answers bad input with code -1001 without calling the
 * server. In most methods a filter turns a failed response, or a successful one with null data,
 * into onError with the server code. Only responses that pass reach onItem on the main scheduler.
 * Errors thrown by the stream reach onError with code -1000, and the class holds no state of its
 * own.
 */
package app.chat;

import rx.functions.Action1;
import rx.functions.Func1;
import app.group.DetailPage;
import app.group.GroupInfoPage;
import app.group.ListPage;
import app.group.MemberPage;
import app.group.ResultPage;
import app.group.SummaryPage;
import app.im.GroupApi;
import app.im.callback.ItemResultCallback;
import app.log2.IKLog;
import app.data.response.ResponseWrapper;
import app.scheduler.MainSchedulerHolder;
import im.core.ImUserSession;

import java.util.List;

import tech.fenmeria.newimcomponent.api.model.request.GroupCreateRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupCursorRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupIdRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupInviteRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupMemberRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupRequest;

public class GroupRequestHandler {


    /**
     * Reports the created group's data through onItem; cls is handed to GroupApi together with the
     * request and fixes the GroupInfoPage type the callback receives.
     */
    public <T extends GroupInfoPage<?>> void createGroup(GroupCreateRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        // The size check runs on the caller's list before the current user is added, so two
        // entries are needed even when the creator is absent: [5, 7] passes and becomes [5, 7,
        // current uid], while a single-entry list fails with -1001.
        if (request.memberIds.size() < 2) {
            IKLog.error("NWIMSDK", "创建群聊成员数异常 memberIds = " + request.memberIds.size());
            callback.onError(-1001, "invalid parameters");
            return;
        }

        // memberIds is the request's own list, so adding the current user changes the request the
        // caller passed in; the list must be modifiable or add throws.
        List<Long> memberIds = request.memberIds;
        long currentUid = ImUserSession.getInstance().getCurrentUid();
        // The contains check keeps the current user from being listed twice when the caller
        // already included them.
        if (!memberIds.contains(currentUid)) {
            memberIds.add(currentUid);
        }

        // filter runs before observeOn, so an onError raised inside it is delivered on the thread
        // GroupApi emits on, not on the main scheduler.
        GroupApi.createGroup(request, cls).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                // checkResult is true for a failed response or a successful one with null data; a
                // failure passes the server's code and message, while success with null data
                // passes its code with a fixed data-error message. Returning false drops the
                // response so onItem is not reached.
                if (checkResult(GroupRequestHandler.this, response)) {
                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                    }
                    IKLog.error("NWIMSDK", response.getErrorMessage());
                    return false;
                }
                return true;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Same validate, filter and deliver flow as createGroup; the only input rule is a positive
     * groupId, and zero or negative ids get -1001.
     */
    public <T extends ListPage<?>> void dismissGroup(GroupRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        if (request.groupId <= 0) {
            IKLog.error("NWIMSDK", "群Id参数异常 groupId = " + request.groupId);
            callback.onError(-1001, "invalid parameters");
            return;
        }

        GroupApi.dismissGroup(request, cls).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                if (checkResult(GroupRequestHandler.this, response)) {
                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                    }
                    IKLog.error("NWIMSDK", response.getErrorMessage());
                    return false;
                }
                return true;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }


    /**
     * Checking is split into doOnNext and filter here: doOnNext reports failed responses, and
     * filter then drops failures and also successes with null data, the latter without any
     * callback.
     */
    public <T extends MemberPage<?, ?>> void getGroupMembers(GroupCursorRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        if (request.groupId <= 0) {
            IKLog.error("NWIMSDK", "群Id参数异常 groupId = " + request.groupId);
            callback.onError(-1001, "invalid parameters");
            return;
        }

        GroupApi.getGroupMembers(request, cls).doOnNext(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                // Inside this branch isSuccess is false, so the error text is always the server's
                // message; the log line is written only when a callback is present.
                if (!response.isSuccess()) {

                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                        IKLog.error("NWIMSDK", response.getErrorMessage());
                    }
                }
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                // Same acceptance rule as isEmptyResult, negated; it has to come after doOnNext,
                // otherwise failures would be dropped before they are reported.
                return response.isSuccess() && response.getData() != null;

            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Joins the group given by a positive groupId; the flow matches createGroup apart from how the
     * error is logged.
     */
    public <T extends ResultPage<?>> void joinGroup(GroupInviteRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        if (request.groupId <= 0) {
            IKLog.error("NWIMSDK", "群Id参数异常 groupId = " + request.groupId);
            callback.onError(-1001, "invalid parameters");
            return;
        }

        GroupApi.joinGroup(request, cls).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                if (checkResult(GroupRequestHandler.this, response)) {
                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                    }
                    // An absent server message is logged as an empty string.
                    String errorMessage = response.getErrorMessage();
                    IKLog.error("NWIMSDK", null == errorMessage ? "" : errorMessage);
                    return false;
                }
                return true;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }


    /**
     * Removes members from the group given by a positive groupId and reports the DetailPage result
     * through the shared filter and delivery steps.
     */
    public <T extends DetailPage<?>> void kickoutGroupMember(GroupMemberRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        if (request.groupId <= 0) {
            IKLog.error("NWIMSDK", "群Id参数异常 groupId = " + request.groupId);
            callback.onError(-1001, "invalid parameters");
            return;
        }

        GroupApi.kickoutGroupMember(request, cls).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                if (checkResult(GroupRequestHandler.this, response)) {
                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                    }
                    IKLog.error("NWIMSDK", response.getErrorMessage());
                    return false;
                }
                return true;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Quits the group given by a positive groupId; failures and null data are reported by the
     * filter, results arrive on the main scheduler.
     */
    public <T extends SummaryPage<?>> void quitGroup(GroupIdRequest request, final Class<T> cls, final ItemResultCallback<T> callback) {
        if (request.groupId <= 0) {
            IKLog.error("NWIMSDK", "群Id参数异常 groupId = " + request.groupId);
            callback.onError(-1001, "invalid parameters");
            return;
        }

        GroupApi.quitGroup(request, cls).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> response) {
                if (checkResult(GroupRequestHandler.this, response)) {
                    if (null != callback) {
                        callback.onError(response.getCode(), response.isSuccess() ? "数据异常" : response.getErrorMessage());
                    }
                    IKLog.error("NWIMSDK", response.getErrorMessage());
                    return false;
                }
                return true;
            }
        }).observeOn(MainSchedulerHolder.getScheduler()).subscribe(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> response) {
                if (null != callback) {
                    callback.onItem(response.getData());
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (null != callback) {
                    callback.onError(-1000, throwable.getMessage());
                }
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Static bridge used from the anonymous filters; it only forwards to the instance check on the
     * given handler.
     */
    private static boolean checkResult(GroupRequestHandler handler, ResponseWrapper response) {
        return handler.isEmptyResult(response);
    }

    /**
     * True means the response is rejected: either the server reported failure or it carried no
     * data. Example: success with null data gives true.
     */
    private boolean isEmptyResult(ResponseWrapper<?> response) {
        return !response.isSuccess() || response.getData() == null;
    }
}
