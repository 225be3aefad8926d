/*
 * Runs one open chat conversation at a time for an IM client: sending messages, pulling new and
 * older messages, and applying long-connection pushes, with the local store reached through
 * ImRepository as the source each delivered list is rebuilt from. registerOnNewMessageListener
 * stores the current targetId, conversationType and messageClass. Push handling, notifyNewMessage
 * and the delayed pull read those fields, and unregisterNewMessageListener zeroes them. A send
 * builds a local message, sets status 1 and reports it through cb.onEnd, then calls the server; a
 * confirmed entity is saved through handleSendResult, and a failure sets status 2, saves it and
 * posts a failed conversation state. Opening goes fetchMessageListPage, then paged
 * fetchRecallMsgList, then loadCachedMessages, then requestFirstScreen or requestNewMsgs, while
 * newMsgState and recallState fold overlapping pulls into one follow-up run.
 */
package app.chat;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.im.ConversationApi;
import app.im.ImLongConnectManager;
import app.im.ImageUploadApi;
import app.im.MediaUploadApi;
import app.im.MessageApi;
import app.im.callback.ConfigListCallback;
import chat.model.DeleteMessageResult;
import app.im.callback.DoneCallback;
import app.im.callback.ItemResultCallback;
import app.im.callback.JsonCallback;
import app.im.callback.ListResultCallback;
import app.im.callback.ProbeItemCallback;
import app.im.callback.ProbeListCallback;
import app.im.callback.ProgressCallback;
import app.im.callback.ResultCallback;
import app.im.message.ImageContent;
import app.im.message.ResourceUrl;
import app.im.message.MemberChangeContent;
import app.im.message.MessageContent;
import app.im.message.ResourceUrl;
import app.im.message.VideoContent;
import im.core.AppEnvironment;
import im.core.ImUserSession;
import app.chat.model.ChatMessageRecord;
import app.chat.model.MessageStatusRecord;
import json.adapter.JsonUtils;
import app.log2.IKLog;
import app.im.model.ChatMessage;
import app.im.model.FriendExtra;
import app.im.model.MessageExtra;
import app.im.model.MessageStatus;
import app.im.model.UserInfo;
import app.im.model.UserInfoDto;
import app.data.response.ResponseWrapper;
import app.im.repo.ImRepository;
import chat.model.DedupedList;
import chat.model.MessageListPage;
import chat.model.MessageListResult;
import chat.model.MessageStatusListResult;
import timer.delay.DelayedTrigger;
import app.util7.SequenceIdGenerator;
import app.util7.ListOps;
import app.util7.DbFileUtils;
import app.data.MessageUtils;
import app.data.ModelValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import tech.fenmeria.newimcomponent.api.model.request.ContentMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.ContentTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.ConversationStatusRequest;
import tech.fenmeria.newimcomponent.api.model.request.CustomContentRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.FileTargetRequest;
import tech.fenmeria.newimcomponent.api.model.request.MediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MentionMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageEntityRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageQueryRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMediaMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.PeerMessageEntityRequest;
import tech.fenmeria.newimcomponent.api.model.request.MessageDeleteRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextMessageRequest;
import tech.fenmeria.newimcomponent.api.model.request.TextTargetRequest;
import tech.fenmeria.newimcomponent.net.error.ImDataException;

/**
 * One instance tracks a single current conversation; its public fields are the shared state that
 * the send, pull and push paths below read and update.
 */
public class ImChatRepository {
    /**
     * Receives the lists that notifyNewMessage has filtered to the current conversation; it is set
     * by registerOnNewMessageListener and nulled by unregisterNewMessageListener, after which
     * notifyNewMessage delivers nothing.
     */
    public ConfigListCallback newMessageListener;
    /**
     * Current conversation target; 0 means no conversation is registered, which
     * scheduledNewMsgRequest checks before pulling.
     */
    public long targetId;

    /**
     * Current conversation type, compared against incoming messages and statuses;
     * dispatchPushByType acts on 1 and 2 and ignores any other value.
     */
    public int conversationType;
    /**
     * Class that pushed JSON and pulled records are parsed into for the current conversation; the
     * push path and the scheduled pull read it, so it has to be set before pushes arrive.
     */
    public Class<? extends ChatMessage<?>> messageClass;
    /**
     * Request extra copied from the last load or new-message request and sent again on pulls
     * started by pushes or by the scheduler.
     */
    public Object extra;
    /**
     * Receives the filtered status lists from notifyNewMessageInConversation.
     */
    public ProbeListCallback msgStatusListener;
    /**
     * Bound for the next local history page; after each delivered page it becomes what
     * MessageUtils.minVersionId returns for that page. loadCachedMessages and requestFirstScreen
     * load their first page with 0 instead of this field.
     */
    public long historyCursor = 0;
    /**
     * Version sent as the cursor in requestNewMessages and refreshed from dao().getLatestVersion
     * after each pull or first screen; filterMessages also passes it when fetching stored rows to
     * compare against. clearConversationMessage resets it to 0.
     */
    public long newMsgCursor = 0;
    /**
     * The newMsgCursor value from before the latest new-message pull; requestNewMsgs compares it
     * with the refreshed cursor to decide whether to keep paging.
     */
    public long lastVersionId = 0;
    /**
     * Whether the server has more history; false until loadCachedMessages sets it true, then
     * overwritten by each requestHistoryMsgsFromNet response. getChatMessageHistoryList goes to
     * the network only while it is true.
     */
    public boolean hasMoreHistory = false;
    /**
     * Coalescing state for requestNewMsgs, one of the NEWMSG_NEXT_* values.
     */
    public int newMsgState = NEWMSG_NEXT_NO;
    /**
     * Coalescing state for fetchRecallMsgList, one of the RECALLMSG_NEXT_* values.
     */
    public int recallState = RECALLMSG_NEXT_NO;
    /**
     * Set true once fetchMessageListPage finishes its status pull, on success or error;
     * handleMsgStatusPush ignores status pushes until then.
     */
    public boolean longConnActive = false;

    /**
     * Delay and listener are configured in registerPushListener; handlePrevMsgInfo calls trigger()
     * after delivering a pushed message, and the listener runs scheduledNewMsgRequest.
     */
    public DelayedTrigger scheduler = new DelayedTrigger();


    /**
     * Listener body for the scheduler: re-pulls new messages for the current conversation with
     * fromScheduler true, which in requestNewMsgs only adds logging of the filtered result.
     */
    private void scheduledNewMsgRequest() {
        // unregisterNewMessageListener zeroes both fields, so a trigger that fires after leaving
        // the conversation makes no request.
        if (conversationType != 0 && targetId != 0) {
            ConversationQueryRequest request = new ConversationQueryRequest();
            request.conversationType = conversationType;
            request.targetId = targetId;
            request.extra = extra;
            IKLog.debug("NWIMSDK", "定时请求新增");
            requestNewMsgs(request, messageClass, true);
        }
    }

    /**
     * Turns a pushed message JSON string into messageClass; a null string raises ImDataException,
     * which reaches parseAndDeliver's error handler.
     */
    private ChatMessage parseLongConnMessage(String data) {
        if (data == null) {
            throw new ImDataException("数据异常:" + data);
        }
        ChatMessage message = ChatMessage.fromJson(data, messageClass);
        IKLog.debug("NWIMSDK", "ImChatRepository, 长链接IM数据抛给上层，数据: " + data);
        return message;
    }

    /**
     * Wraps one pushed message in a list so it passes through the same conversation filter in
     * notifyNewMessage and the same user parsing as pulled batches.
     */
    private void deliverSingleMessage(ChatMessage message) {
        List messages = new ArrayList<>();
        messages.add(message);
        notifyNewMessage(messages);
        ImUserSession.getInstance().userInfoManager.parseMessageUsers(messages);
    }

    /**
     * Private text send: the receiver's uid becomes the target, the conversation type is 1 and a
     * fresh client id is generated, then sendTextMessage does the work.
     */
    public <T extends ChatMessage<?>> void sendPrivateTextMessage(TextMessageRequest textMessage, Class<T> messageClass, ProgressCallback<T> progressCallback) {
        IKLog.debug("NWIMSDK", "发送文本消息:sendPrivateTextMessage");
        // Each new send draws a new id from SequenceIdGenerator; the resend methods instead reuse
        // the stored message's sequenceId.
        long clientId = SequenceIdGenerator.nextId();
        sendTextMessage(textMessage.content, textMessage.receiverInfo.uid,
                1, clientId, textMessage.extra, textMessage.senderInfo, textMessage.receiverInfo, messageClass, progressCallback);
    }

    /**
     * Private voice send, built like the text variant and handed to sendVoiceMessage.
     */
    public <T extends ChatMessage<?>> void sendPrivateVoiceMessage(PeerMediaMessageRequest mediaMessage, Class<T> messageClass, ProgressCallback<T> progressCallback) {
        IKLog.debug("NWIMSDK", "发送语音消息:sendPrivateVoiceMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendVoiceMessage(mediaMessage.fileUri, mediaMessage.duration, mediaMessage.extend,
                mediaMessage.receiverInfo.uid, 1, clientId, mediaMessage.extra, mediaMessage.senderInfo, mediaMessage.receiverInfo, messageClass, progressCallback);
    }

    /**
     * Sends text with mentioned users as content type 35, the type resendGroupMsg routes back
     * here. The steps match sendTextMessage, except the payload is a MemberChangeContent sent
     * through MessageApi.sendCustomMessage.
     */
    public final <T extends ChatMessage<?>> void sendTextAtMessage(String text, List<UserInfo> users,
                                                               long targetId, int conversationType, long clientId,
                                                               int remindType, Object extra, UserInfoDto senderInfo,
                                                               UserInfoDto receiverInfo, Class<T> messageClass, ProgressCallback<T> cb) {
        // The local message is built before validation so rejectInvalidCall can hand it to cb when
        // targetId or conversationType is rejected.
        T message = MessageUtils.buildMessageWithUsers(messageClass, text, users,
                35, conversationType, remindType, targetId, clientId);

        // A true result means invalid input; the method returns before any chain is built.
        if (ModelValidator.rejectInvalidCall(targetId, conversationType, cb, message)) {
            return;
        }
        // On the main thread it posts the sending conversation state, sets status 1 and reports
        // the message through cb.onEnd before the request goes out, so the message can be shown
        // while the network call runs.
        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Object, Observable<ResponseWrapper<T>>>() {
                    @Override
                    public Observable<ResponseWrapper<T>> call(Object o) {
                        //通知回话显示发送中
                        updateSendingConversation(message, senderInfo, receiverInfo);

                        // 添加发送状态
                        message.status = 1;
                        if (cb != null) {
                            cb.onEnd(message);
                        }
                        // Packs users, text and remindType together; resendGroupMsg reads the same
                        // three fields back from a stored message of type 35.
                        MemberChangeContent memberChangeContent = new MemberChangeContent();
                        memberChangeContent.users = users;
                        memberChangeContent.content = text;
                        memberChangeContent.type = remindType;
                        return MessageApi.sendCustomMessage(memberChangeContent, targetId,
                                conversationType, clientId, extra, senderInfo, receiverInfo, messageClass);
                    }
                }).doOnNext(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> entityResponse) {
                // A failed response and a success with a null body both end as status 2, a saved
                // local copy and a failed conversation state; the filter below then drops them, so
                // handleSendResult never sees them.
                if (!entityResponse.isSuccess() && cb != null) {
                    final String error = entityResponse.getErrorMessage();

                    message.status = 2; // 添加发送状态
                    cb.onUpdate(entityResponse.getCode(), error == null ? "" : error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error == null ? "" : error);
                } else if (entityResponse.getBody() == null && cb != null) {
                    message.status = 2; // 添加发送状态
                    cb.onUpdate(-1000, "数据异常", message);

                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", "数据异常");
                }
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> entityResponse) {
                // Only a successful response that carries a body goes on to parsing.
                return entityResponse.isSuccess() && entityResponse.getBody() != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<T>, T>() {
            @Override
            public T call(ResponseWrapper<T> entityResponse) {
                // Parsing the response into messageClass runs on the computation scheduler; the
                // result returns to the main thread for handleSendResult.
                return MessageUtils.parseResponseData(entityResponse, messageClass);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                // Both the server's entity and the local message are passed, so handleSendResult
                // can save the first or mark the second failed.
                handleSendResult(result, cb, (T) message,
                        senderInfo,  receiverInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // An exception anywhere in the chain ends here and marks the local message failed
                // as a rejected response does; cb gets code -1000.
                message.status = 2; // 添加发送状态
                if (cb != null) {
                    cb.onUpdate(-1000, throwable.getMessage(), message);
                }

                ImRepository.getInstance().saveMessage(message);
                //通知回话显示失败
                updateSendingConversationFailed(message,  senderInfo, receiverInfo);
                throwable.printStackTrace();
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Common text path for private, group and resend calls. clientId comes from the caller, so a
     * resend keeps the original id. The steps and failure handling match sendTextAtMessage, except
     * the request goes to MessageApi.sendTextMessage.
     */
    public final <T extends ChatMessage<?>> void sendTextMessage(String text, long targetId,
                                                             int conversationType, long clientId,
                                                             Object extra, UserInfoDto senderInfo,
                                                             UserInfoDto receiverInfo, Class<T> messageClass, ProgressCallback<T> cb) {
        // Content type 1 is the value both resend methods check to route a stored message back
        // here.
        T message = MessageUtils.buildTextMessage(messageClass, text,
                1, conversationType, targetId, clientId);

        if (ModelValidator.rejectInvalidCall(targetId, conversationType, cb, message)) {
            return;
        }
        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Object, Observable<ResponseWrapper<T>>>() {
                    @Override
                    public Observable<ResponseWrapper<T>> call(Object o) {
                        //通知回话显示发送中
                        updateSendingConversation(message, senderInfo, receiverInfo);

                        // 添加发送状态
                        message.status = 1;
                        if (cb != null) {
                            cb.onEnd(message);
                        }
                        return MessageApi.sendTextMessage(text, targetId,
                                conversationType, clientId, extra, senderInfo, receiverInfo, messageClass);
                    }
                }).doOnNext(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> entityResponse) {
                if (!entityResponse.isSuccess() && cb != null) {
                    final String error = entityResponse.getErrorMessage();

                    message.status = 2; // 添加发送状态
                    cb.onUpdate(entityResponse.getCode(), error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error);
                } else if (entityResponse.getBody() == null && cb != null) {
                    message.status = 2; // 添加发送状态
                    cb.onUpdate(-1000, "数据异常", message);

                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", "数据异常");
                }
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> entityResponse) {
                return entityResponse.isSuccess() && entityResponse.getBody() != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<T>, T>() {
            @Override
            public T call(ResponseWrapper<T> entityResponse) {
                return MessageUtils.parseResponseData(entityResponse, messageClass);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                handleSendResult(result, cb, (T) message, senderInfo, receiverInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                message.status = 2; // 添加发送状态
                if (cb != null) {
                    cb.onUpdate(-1000, throwable.getMessage(), message);
                }

                ImRepository.getInstance().saveMessage(message);
                //通知回话显示失败
                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                throwable.printStackTrace();
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Voice send: resolve targetUrl to a local path, check that the file exists, upload it with
     * its extension, then send the returned URL as a VideoContent with duration and extend. A
     * failure at each of these steps sets status 2, saves the message and posts the failed
     * conversation state.
     */
    public final <T extends ChatMessage<?>> void sendVoiceMessage(String targetUrl, double duration, String extend,
                                                               long targetId, int conversationType, long clientId,
                                                               Object extra, UserInfoDto senderInfo,
                                                               UserInfoDto receiverInfo, Class<T> messageClass, ProgressCallback<T> cb) {

        // The resolved path is reused for the local message, the existence check and the upload.
        final String localPath = DbFileUtils.getPath(AppEnvironment.getInstance().getContext(), Uri.parse(targetUrl));
        T message = MessageUtils.buildVoiceMessage(messageClass, "file://" + localPath, duration, extend,
                3, conversationType, targetId, clientId);

        if (ModelValidator.rejectInvalidCall(targetId, conversationType, cb, message)) {
            return;
        }

        // hasMessage must emit before any later step runs; the filter does not read the Boolean it
        // emits.
        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        //通知回话显示发送中
                        updateSendingConversation(message, senderInfo, receiverInfo);
                        // A missing or unresolvable file stops the chain here, with the message
                        // marked failed, saved and shown failed in the conversation.
                        boolean isPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
                        if (!isPath && cb != null) {
                            message.status = 2; // 添加发送状态
                            cb.onUpdate(-1, "录音路径错误，或者无法解析录音路径，" + targetUrl, message);
                            ImRepository.getInstance().saveMessage(message);
                            //通知回话显示失败
                            updateSendingConversationFailed(message, senderInfo, receiverInfo);
                            IKLog.error("NWIMSDK", "录音路径错误，或者无法解析录音路径，" + targetUrl);
                        }
                        // Only an existing file moves to status 1 and is reported through
                        // cb.onEnd; the filter's result decides whether the upload runs.
                        if (isPath && cb != null) {
                            message.status = 1;
                            cb.onEnd(message);
                        }
                        return isPath;
                    }
                }).flatMap(new Func1<Boolean, Observable<ResponseWrapper<ResourceUrl>>>() {
            @Override
            public Observable<ResponseWrapper<ResourceUrl>> call(Boolean aBoolean) {
                // 上传
                String ext = null;
                // The extension is the text after the last dot when a dot exists and is not the
                // last character: "/sdcard/rec.amr" gives "amr", while "/sdcard/rec." and
                // "/sdcard/rec" give null.
                int index = localPath.lastIndexOf('.');
                if (index >= 0 && index < localPath.length() - 1) {
                    ext = localPath.substring(index + 1);
                }
                // The upload runs inside flatMap, so its response replaces the Boolean in the
                // stream.
                return MediaUploadApi.uploadMedia(new File(localPath), ext);
            }
        })
                .doOnNext(new Action1<ResponseWrapper<ResourceUrl>>() {
                    @Override
                    public void call(ResponseWrapper<ResourceUrl> entityResponse) {
                        // A rejected upload reports the server's code; a success without data or
                        // url reports -1000. Both stop at the filter below.
                        if (!entityResponse.isSuccess() && cb != null) {
                            final String error = entityResponse.getErrorMessage();
                            message.status = 2; // 添加发送状态
                            cb.onUpdate(entityResponse.getCode(), error == null ? "" : error, message);
                            ImRepository.getInstance().saveMessage(message);
                            //通知回话显示失败
                            updateSendingConversationFailed(message, senderInfo, receiverInfo);

                            IKLog.error("NWIMSDK", error == null ? "" : error);
                        } else if ((entityResponse.getData() == null || entityResponse.getData().url == null) && cb != null) {
                            message.status = 2; // 添加发送状态
                            cb.onUpdate(-1000, "录音上传失败", message);

                            ImRepository.getInstance().saveMessage(message);
                            //通知回话显示失败
                            updateSendingConversationFailed(message, senderInfo, receiverInfo);

                            IKLog.error("NWIMSDK", "录音上传失败");
                        }
                    }
                }).filter(new Func1<ResponseWrapper<ResourceUrl>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<ResourceUrl> entityResponse) {
                // Only an upload that returned a non-null url reaches the send step.
                return entityResponse.isSuccess() && entityResponse.getData() != null && entityResponse.getData().url != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<ResourceUrl>, ResourceUrl>() {
            @Override
            public ResourceUrl call(ResponseWrapper<ResourceUrl> entityResponse) {
                return entityResponse.getData();
            }
        }).flatMap(new Func1<ResourceUrl, Observable<ResponseWrapper<T>>>() {
            @Override
            public Observable<ResponseWrapper<T>> call(ResourceUrl data) {
                // The uploaded URL, duration and extend go into a VideoContent sent as a file
                // message; the local path is not part of the payload.
                VideoContent body = new VideoContent();
                body.content = data.url;
                body.duration = duration;
                body.extend = extend;

                // 发送
                return MessageApi.sendFileMessage(body, targetId, conversationType, clientId, extra, senderInfo, receiverInfo, messageClass);
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            // The send-result check does its failure side effects and its filtering in one step.
            // The getBody() null test is written twice, with the same effect as once.
            @Override
            public Boolean call(ResponseWrapper<T> entityResponse) {
                boolean isSucc = entityResponse.isSuccess();
                if (!isSucc && cb != null) {
                    final String error = entityResponse.getErrorMessage();

                    message.status = 2; // 添加发送状态
                    cb.onUpdate(entityResponse.getCode(), error == null ? "" : error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error == null ? "" : error);
                }
                return entityResponse.isSuccess() && entityResponse.getBody() != null && entityResponse.getBody() != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<T>, T>() {
            @Override
            public T call(ResponseWrapper<T> entityResponse) {
                return MessageUtils.parseResponseData(entityResponse, messageClass);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                // Same success handling as the other send paths.
                handleSendResult(result, cb, (T) message, senderInfo, receiverInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                message.status = 2; // 添加发送状态
                if (cb != null) {
                    cb.onUpdate(-1000, throwable.getMessage(), message);
                }

                ImRepository.getInstance().saveMessage(message);
                //通知回话显示失败
                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                throwable.printStackTrace();
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Leaving a conversation: it first starts a repair of missed history for it, then clears the
     * listener and the current conversation.
     */
    public void unregisterNewMessageListener() {
        IKLog.debug("NWIMSDK", "反注册新消息回调:unRegisterOnNewMessageListener");

        // 关闭前同步游标
        syncNewMsgCursor();

        // syncNewMsgCursor reads targetId, conversationType and messageClass into locals before
        // its asynchronous work, so zeroing them here does not change which conversation it
        // repairs.
        this.newMessageListener = null;
        conversationType = 0;
        targetId = 0;
    }

    /**
     * Only the status listener is dropped; the conversation fields stay as they are.
     */
    public void unregisterMsgStatusListener() {
        IKLog.debug("NWIMSDK", "反注册新消息回调:unregisterMsgStatusListener");
        this.msgStatusListener = null;
    }

    // 更新回话,针对删除最新消息
    public final void updateConversationForDelMsg(boolean isLastMsg, long messageId, long targetId, int contentType) {
        // isLastMsg and messageId are passed through unchanged: clearConversationMessage passes
        // true with 0, the local delete passes true with the recomputed value, and the server
        // delete passes its before-and-after comparison.
        IKLog.debug("NWIMSDK", "删除最新消息通知会话更新:updateConversationForDelMsg");
        // Moved onto Schedulers.io() so the sync manager is not called on the caller's
        // thread.
        Observable.just(0).subscribeOn(Schedulers.io()).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        //通知会话消息更新
                        ImUserSession.getInstance().conversationManager.updateConversationForDelMsg(isLastMsg, messageId, targetId, contentType);
                    }
                });
    }


    /**
     * Clears a whole conversation on the server, then deletes its local messages and tells the
     * conversation list that its latest message is gone.
     */
    public void clearConversationMessage(final ConversationDeleteRequest deleteRequest, final DoneCallback cb) {
        IKLog.debug("NWIMSDK", "清除所有回话:clearConversationMessage");
        // The uid is read once and used for both the server request and the local delete.
        final long curUid = ImUserSession.getInstance().getCurrentUid();
        // An invalid targetId or conversationType ends with error -1001 before any request is
        // made.
        if (ModelValidator.invalidTarget(deleteRequest.targetId, deleteRequest.conversationType)) {
            cb.onError(-1001, "invalid parameters");
            return;
        }
        ConversationApi.clearConversationMessage(curUid, deleteRequest.targetId,
                deleteRequest.conversationType, deleteRequest.extra)
                .filter(new Func1<ResponseWrapper<MessageExtra>, Boolean>() {
                    @Override
                    public Boolean call(ResponseWrapper<MessageExtra> response) {
                        // A rejected response reports the server's code and stops at this filter.
                        if (!response.isSuccess() && cb != null) {
                            String error = response.getErrorMessage();
                            cb.onError(response.getCode(), error == null ? "" : error);
                        }

                        return response.isSuccess();
                    }
                }).map(new Func1<ResponseWrapper<MessageExtra>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<MessageExtra> response) {
                // 删除本地数据
                ImRepository.getInstance().dao().deleteConversationMessages(curUid,
                        deleteRequest.targetId, deleteRequest.conversationType);
                //删除会话最新,那么处理会话列表
                updateConversationForDelMsg(true, 0,
                        deleteRequest.targetId, deleteRequest.conversationType);
                // The local delete and the conversation notice run in map, so they happen only
                // after the server confirmed the clear.
                return Boolean.TRUE;
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean res) {
                // The cursor returns to 0 because every stored message of this conversation was
                // deleted; the next requestNewMsgs asks the server from 0.
                newMsgCursor = 0;
                if (cb != null) {
                    cb.onDone();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (cb != null) {
                    cb.onError(-1, throwable.getMessage());
                }
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Posts the "send failed" state of this message to the conversation list on the Schedulers.io()
     * scheduler.
     */
    public final <T extends ChatMessage<?>> void updateSendingConversationFailed(T message, UserInfoDto senderInfo, UserInfoDto receiverInfo) {
        IKLog.debug("NWIMSDK", "通知回话显示发送失败:updateSendingConversation");
        Observable.just(0).subscribeOn(Schedulers.io()).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        //通知会话更新
                        ImUserSession.getInstance().conversationManager.updateSendFailedConversation(message, senderInfo, receiverInfo);
                    }
                });
    }

    /**
     * Deletes one message. A messageId of 0 changes only the local record; otherwise the server
     * delete runs first and the local change follows on success.
     */
    public void deleteMessage(final MessageQueryRequest deleteRequest, final DoneCallback cb) {
        IKLog.debug("NWIMSDK", "删除单个消息:deleteMessage");
        // Validation runs before the uid is read; invalid input reports -1001.
        if (ModelValidator.invalidTarget(deleteRequest.targetId, deleteRequest.conversationType)) {
            cb.onError(-1001, "invalid parameters");
            return;
        }
        final long curUid = ImUserSession.getInstance().getCurrentUid();

        if (deleteRequest.messageId == 0) {
            // messageId为0时只在本地删除
            ImRepository.getInstance().countUnread(curUid, deleteRequest.targetId,
                    deleteRequest.conversationType).filter(new Func1<Long, Boolean>() {
                @Override
                public Boolean call(Long aLong) {
                    // The Long emitted by countUnread is used below as the conversation's top
                    // sign; a null value reports "not found" and nothing is changed.
                    if (aLong == null && cb != null) {
                        cb.onError(-1, "this message is not found");
                    }
                    return aLong != null;
                }
            }).map(new Func1<Long, Boolean>() {
                @Override
                public Boolean call(Long topSign) {
                    // 删除本地数据
                    ImRepository.getInstance().dao().updateSign(deleteRequest.messageId, deleteRequest.sequenceId);
                    // Only when the deleted message's sequenceId equals the top sign read before
                    // the change is a new last message needed. Example: top sign 42 and sequenceId
                    // 42 sends the recomputed value to the conversation list; sequenceId 40 leaves
                    // the list alone.
                    if (deleteRequest.sequenceId == topSign) {
                        //删除会话最新,那么处理会话列表
                        long curTopSign = ImRepository.getInstance().dao().countUnread(curUid, deleteRequest.targetId,
                                deleteRequest.conversationType);
                        updateConversationForDelMsg(true, curTopSign,
                                deleteRequest.targetId, deleteRequest.conversationType);
                    }
                    return Boolean.TRUE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean res) {
                    if (cb != null) {
                        cb.onDone();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    if (cb != null) {
                        cb.onError(-1, throwable.getMessage());
                    }
                }
            });
        } else {
            // 网络请求删除数据
            MessageApi.deleteMessage(deleteRequest.targetId, deleteRequest.messageId,
                    deleteRequest.conversationType, deleteRequest.extra)
                    .filter(new Func1<ResponseWrapper<DeleteMessageResult>, Boolean>() {
                        @Override
                        public Boolean call(ResponseWrapper<DeleteMessageResult> response) {
                            if (!response.isSuccess() && cb != null) {
                                String error = response.getErrorMessage();
                                cb.onError(response.getCode(), error == null ? "" : error);
                            }

                            return response.isSuccess();
                        }
                    }).observeOn(Schedulers.io()).map(new Func1<ResponseWrapper<DeleteMessageResult>, Pair<Boolean, Long>>() {
                @Override
                public Pair<Boolean, Long> call(ResponseWrapper<DeleteMessageResult> model) {
                    // These database reads run on the io scheduler. The value is read before and
                    // after the local change, and a difference means the removed message was the
                    // latest. Example: 42 before and 40 after gives isLastMsg true and passes 40
                    // on; 42 both times gives false.
                    long beforeTopSign = ImRepository.getInstance().dao().countUnread(curUid,
                            deleteRequest.targetId, deleteRequest.conversationType);
                    // 删除本地数据
                    ImRepository.getInstance().dao().updateSign(deleteRequest.messageId, deleteRequest.sequenceId);

                    // 删除前后会话的最新消息不同,则删除的是最后一条消息
                    long curTopSign = ImRepository.getInstance().dao().countUnread(curUid,
                            deleteRequest.targetId, deleteRequest.conversationType);
                    boolean isLastMsg = beforeTopSign != curTopSign;
                    // The pair carries the flag and the new value to the next step, which passes
                    // both to updateConversationForDelMsg.
                    return Pair.create(isLastMsg, curTopSign);
                }
            }).map(new Func1<Pair<Boolean, Long>, Boolean>() {
                @Override
                public Boolean call(Pair<Boolean, Long> msg) {
                    //删除会话最新,那么处理会话列表
                    updateConversationForDelMsg(msg.first.booleanValue(), msg.second.longValue(),
                            deleteRequest.targetId, deleteRequest.conversationType);
                    return Boolean.TRUE;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean res) {
                    if (cb != null) {
                        cb.onDone();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                    if (cb != null) {
                        cb.onError(-1, throwable.getMessage());
                    }
                }
            });
        }

    }

    /**
     * Posts the "sending" state of this message to the conversation list on the Schedulers.io()
     * scheduler.
     */
    public final <T extends ChatMessage<?>> void updateSendingConversation(T message, UserInfoDto senderInfo, UserInfoDto receiverInfo) {
        IKLog.debug("NWIMSDK", "通知回话显示发送中:updateSendingConversation");
        Observable.just(0).subscribeOn(Schedulers.io()).subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        //通知会话更新
                        ImUserSession.getInstance().conversationManager.updateSendingConversation(message, senderInfo, receiverInfo);
                    }
                });
    }

    /**
     * Handles a pushed message for conversation type 2. The push's prev_msg_info.version_id is
     * compared with the newest stored version: when MessageUtils.isLessThan(token, version) holds,
     * a full new-message pull runs instead of storing this one message; otherwise the message is
     * inserted and delivered if it was not stored yet.
     */
    public final void handlePrevMsgInfo(JSONObject bd) {
        // Parsing and database work run on the io scheduler; subscribe() is called without
        // handlers, and the block below catches only JSONException.
        Observable.just(bd).subscribeOn(Schedulers.io()).filter(new Func1<JSONObject, Boolean>() {
                    @Override
                    public Boolean call(JSONObject jsonObject) {
                        return jsonObject != null;
                    }
                }).doOnNext(new Action1<JSONObject>() {
                    @Override
                    public void call(JSONObject jsonObject) {
                        try {
                            // getJSONObject throws JSONException when the key is absent, so a push
                            // without prev_msg_info ends in the catch below.
                            JSONObject msgInfo = jsonObject.getJSONObject("prev_msg_info");
                            // Holds the instance monitor across the version check and the insert;
                            // requestNewMsgs and checkAndSaveMessage synchronize on the same
                            // monitor, which this thread can re-enter.
                            synchronized (ImChatRepository.this) {
                                if (msgInfo != null) {
                                    long version = msgInfo.getLong("version_id");
                                    long curUid = ImUserSession.getInstance().getCurrentUid();
                                    // token is the newest stored version of the current
                                    // conversation for the current uid.
                                    long token = ImRepository.getInstance().dao().getLatestVersion(curUid,
                                            ImChatRepository.this.targetId, ImChatRepository.this.conversationType);
                                    boolean flag = MessageUtils.isLessThan(token, version);
                                    if (flag) {
                                        ConversationQueryRequest body = new ConversationQueryRequest();
                                        body.conversationType = ImChatRepository.this.conversationType;
                                        body.targetId = ImChatRepository.this.targetId;
                                        body.extra = ImChatRepository.this.extra;
                                        IKLog.debug("NWIMSDK", "请求新增");
                                        ImChatRepository.this.requestNewMsgs(body, ImChatRepository.this.messageClass, true);
                                    } else {
                                        ChatMessageRecord entity = ChatMessageRecord.fromJson(jsonObject.toString());
                                        if (entity != null) {
                                            IKLog.debug("NWIMSDK", "长链接开始过滤");
                                            // checkAndSaveMessage returns true when a record with
                                            // the same messageId and sequenceId is already stored,
                                            // so only a record it has just inserted goes on.
                                            boolean flag2 = ImChatRepository.this.checkAndSaveMessage(entity, curUid,
                                                    entity.targetId, entity.conversationType);
                                            if (!flag2) {
                                                // Delivery parses the same JSON again into
                                                // messageClass on its own chain; the record inserted
                                                // above came from ChatMessageRecord.fromJson.
                                                ImChatRepository.this.parseAndDeliver(jsonObject);
                                                // Starts the delayed pull, so scheduledNewMsgRequest
                                                // later fetches anything missed around this push.
                                                scheduler.trigger();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IKLog.error("NWIMSDK", "error = :" + e.toString());
                        }

                    }
                }).subscribe();
    }

    /**
     * Pulls new messages for the current conversation right away, with the same request
     * scheduledNewMsgRequest builds but without its zero check.
     */
    public final void requestNewMsgsNow() {
        ConversationQueryRequest body = new ConversationQueryRequest();
        body.conversationType = conversationType;
        body.targetId = targetId;
        body.extra = extra;
        IKLog.debug("NWIMSDK", "请求新增");
        requestNewMsgs(body, messageClass, true);
    }

    /**
     * Routes a push for the current conversation: type 1 pulls new messages at once, type 2 goes
     * through the version check in handlePrevMsgInfo, and any other type is ignored.
     */
    public final void dispatchPushByType(JSONObject bd) {
        if (conversationType == 1) {
            requestNewMsgsNow();
        } else if (conversationType == 2) {
            handlePrevMsgInfo(bd);
        }
    }

    /**
     * Repairs gaps in local history from version on: the server's history page from that version
     * is compared with the message ids already stored from the same version, and only the missing
     * records are inserted and delivered.
     */
    public final <T extends ChatMessage<?>> void fixLostHistoryMsgOnDb(long targetId, int conversationType, long version,
                                                      Class<T> messageClass, Consumer<List<T>> cb) {
        IKLog.debug("NWIMSDK", "修复丢失的历史记录数据:fixLostHistoryMsgOnDb");
        final long curUid = ImUserSession.getInstance().getCurrentUid();
        // zip waits for both the stored ids and the server page, then calls the combiner with the
        // pair.
        Observable.zip(ImRepository.getInstance().getMessageIds(curUid, targetId, conversationType, version),
                MessageApi.getHistoryMsgs(conversationType, targetId, version, null),
                new Func2<List<Long>, ResponseWrapper<MessageListPage>, List<T>>() {
                    @Override
                    public List<T> call(List<Long> dbMessageIds, ResponseWrapper<MessageListPage> history) {
                        List<T> messages = new ArrayList<>();
                        // A failed response or a missing list yields an empty list, which still
                        // goes to notifyNewMessage and cb.
                        if (history.isSuccess() && history.getData() != null &&
                                history.getData().messageList != null) {
                            List<ChatMessageRecord> data = MessageUtils.parseRawMessages(history.getData().messageList);
                            Iterator<ChatMessageRecord> iterator = data.iterator();
                            // A set gives constant-time lookups instead of scanning the id list
                            // for each record. Example: stored ids {10, 11} and server records 10,
                            // 11 and 12 leave only 12 to insert.
                            Set<Long> idSet = new HashSet<>(dbMessageIds);
                            while (iterator.hasNext()) {
                                ChatMessageRecord holder = iterator.next();
                                if (holder != null && idSet.contains(holder.messageId)) {
                                    iterator.remove();
                                }
                            }
                            if (!data.isEmpty()) {
                                ImRepository.getInstance().dao().insertMessages(data);
                                // Only the inserted records are parsed and delivered, so listeners
                                // get nothing that was already stored.
                                messages = MessageUtils.parseMessages(data, messageClass);
                            }
                        }
                        return messages;
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> messages) {
                        notifyNewMessage(messages);
                        if (cb != null) {
                            cb.accept(messages);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (cb != null) {
                            // On error cb receives an empty list instead of the error.
                            cb.accept(new ArrayList<>());
                        }
                    }
                });
    }

    /**
     * Looks up a stored version for the current conversation and, when it is positive, repairs
     * missed history from there with no callback.
     */
    public final void syncNewMsgCursor() {
        final long curUid = ImUserSession.getInstance().getCurrentUid();
        // Copied into locals because unregisterNewMessageListener zeroes the fields right after
        // this call returns, which can happen before the lookup below emits.
        final long targetId = this.targetId;
        final int conversationType = this.conversationType;
        final Class<? extends ChatMessage<?>> messageClass = this.messageClass;
        ImRepository.getInstance().getVersionId(curUid, targetId, conversationType).filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long version) {
                        // A version of 0 or less leaves nothing to repair from, so no request is
                        // made.
                        return version > 0;
                    }
                }).subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long version) {
                        fixLostHistoryMsgOnDb(targetId, conversationType, version, messageClass, null);
                    }
                });
    }


    /**
     * Loads the next older page when scrolling back: first from the local store below
     * historyCursor, falling back to the server when the local page is short and the server has
     * more.
     */
    public <T extends ChatMessage<?>> void getChatMessageHistoryList(ConversationQueryRequest request,
                                                                      Class<T> messageClass, ListResultCallback<T> cb) {
        IKLog.debug("NWIMSDK", "拉取历史消息：getChatMessageHistoryList");
        final long curUid = ImUserSession.getInstance().getCurrentUid();
        ImRepository.getInstance().loadMessages(messageClass, curUid, request.targetId,
                request.conversationType, historyCursor).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> messages) {
                        // Fewer than 10 local messages counts as short. Example: 4 stored messages
                        // with hasMoreHistory true go to requestHistoryMsgsFromNet and those 4 are
                        // not delivered on their own; with hasMoreHistory false the 4 are
                        // delivered as the last page.
                        if (messages.size() < 10 && hasMoreHistory) {
                            requestHistoryMsgsFromNet(request, messageClass, cb);
                        } else {
                            // historyCursor moves only when the local page is delivered; the
                            // network path moves it after its own reload.
                            historyCursor = MessageUtils.minVersionId(messages, historyCursor);
                            if (cb != null) {
                                cb.onList(messages, hasMoreHistory);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (cb != null) {
                            cb.onError(-1000, throwable.getMessage());
                        }
                        IKLog.error("NWIMSDK", throwable.getMessage());
                    }
                });
    }

    /**
     * Opens a conversation from the local store: marks it read, sets newMsgCursor from the stored
     * version and loads the first page from 0. It then fetches the first screen from the server
     * when nothing is stored, or delivers the page and pulls what arrived since.
     */
    public synchronized <T extends ChatMessage<?>> void loadCachedMessages(long curUid, ConversationQueryRequest request, Class<T> messageClass, ListResultCallback<T> cb) {
        // Reset on every open so the first scroll-back can reach the server.
        hasMoreHistory = true;

        // Kept so that later pulls started by pushes or by the scheduler send the same extra.
        extra = request.extra;

        // 标记会话消息已读
        markConversationRead(request.targetId, request.conversationType);
        // 从数据库加载会话的数据
        ImRepository.getInstance().getVersionId(curUid, request.targetId, request.conversationType).flatMap(new Func1<Long, Observable<List<T>>>() {
                    @Override
                    public Observable<List<T>> call(Long version) {
                        // The cursor is set before the page loads, so the requestNewMsgs call
                        // below starts from the stored version.
                        ImChatRepository.this.newMsgCursor = version;
                        final long curUid = ImUserSession.getInstance().getCurrentUid();
                        return ImRepository.getInstance().loadMessages(messageClass, curUid, request.targetId,
                                request.conversationType, 0);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> messages) {
                        // Nothing stored for this conversation means the server's first screen is
                        // fetched, saved and then loaded from the store.
                        if (messages.size() == 0) {
                            requestFirstScreen(request, messageClass, cb);
                        } else {
                            historyCursor = MessageUtils.minVersionId(messages, historyCursor);
                            if (cb != null) {
                                // The more-history flag passed here is true, while
                                // getChatMessageHistoryList passes hasMoreHistory.
                                cb.onList(messages, true);
                            }
                            // fromScheduler is false; this pull only catches up on messages newer
                            // than newMsgCursor.
                            ImChatRepository.this.requestNewMsgs(request,
                                    messageClass, false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (cb != null) {
                            cb.onError(-1000, throwable.getMessage());
                        }
                        IKLog.error("NWIMSDK", throwable.getMessage());
                    }
                });
    }

    /**
     * Entry point for opening a conversation: validates the target and starts
     * fetchMessageListPage, which refreshes message statuses before any messages load.
     */
    public <T extends ChatMessage<?>> void getChatMessageList(ConversationQueryRequest request, Class<T> messageClass, ListResultCallback<T> cb) {
        IKLog.debug("NWIMSDK", "拉取首页消息：getChatMessageList");
        final long curUid = ImUserSession.getInstance().getCurrentUid();
        if (ModelValidator.invalidTarget(request.targetId, request.conversationType)) {
            cb.onError(-1001, "invalid parameters");
            return;
        }
        fetchMessageListPage(curUid, request, messageClass, cb);
    }

    /**
     * Coalescing states for fetchRecallMsgList: 1 is idle, 2 is running, and 3 is running with
     * another pull requested.
     */
    private static final int RECALLMSG_NEXT_NO = 1;
    private static final int RECALLMSG_NEXT_YES = 3;
    private static final int RECALLMSG_NEXT_WORKING = 2;

    /**
     * The same three states for requestNewMsgs. Example: call A moves 1 to 2 and runs; calls B and
     * C during A move 2 to 3 and return; when A completes it sees 3, resets to 1 and runs once
     * more, so B and C together cost one extra pull.
     */
    private static final int NEWMSG_NEXT_NO = 1;
    private static final int NEWMSG_NEXT_YES = 3;
    private static final int NEWMSG_NEXT_WORKING = 2;

    /**
     * Pulls message status changes from the stored version, saves them through saveFriendsAsync
     * and passes the response to cb. Overlapping calls are folded through recallState, and cb is
     * called with no null check, so callers pass one.
     */
    public final void fetchRecallMsgList(final long targetId, final int conversationType, final ResultCallback cb) {

        // Only an idle state starts a pull; a call during a running pull just records that a
        // re-pull is wanted and returns without calling cb.
        if (recallState == RECALLMSG_NEXT_NO) { // 开始拉取数据
            recallState = RECALLMSG_NEXT_WORKING;
        } else {
            if (recallState == RECALLMSG_NEXT_WORKING) {
                recallState = RECALLMSG_NEXT_YES;
            }
            return;
        }

        final long curUid = ImUserSession.getInstance().getCurrentUid();


        // getVersion supplies the value sent as topSign to getMsgStatusList.
        ImRepository.getInstance().getVersion(curUid, targetId, conversationType).flatMap(new Func1<Long, Observable<ResponseWrapper<MessageStatusListResult>>>() {
            @Override
            public Observable<ResponseWrapper<MessageStatusListResult>> call(Long topSign) {
                return MessageApi.getMsgStatusList(targetId, topSign, conversationType);
            }
        }).filter(new Func1<ResponseWrapper<MessageStatusListResult>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<MessageStatusListResult> response) {
                // A failure is reported to cb, then a queued re-pull runs as on success, so a
                // request made during a failed pull is not lost.
                if (!response.isSuccess() || response.getData() == null) {
                    cb.onError(response.getCode(), response.getErrorMessage());

                    if (recallState == RECALLMSG_NEXT_YES) { // 撤回拉取再次被请求需要重拉
                        // 这里为重新开始了
                        recallState = RECALLMSG_NEXT_NO;
                        // The re-pull reuses the same cb, so cb can be called again for the
                        // follow-up run.
                        fetchRecallMsgList(targetId, conversationType, cb);
                    } else if (recallState == RECALLMSG_NEXT_WORKING) {
                        recallState = RECALLMSG_NEXT_NO;
                    }
                }
                return response.isSuccess() && response.getData() != null;
            }
        }).observeOn(Schedulers.io())
                .flatMap(new Func1<ResponseWrapper<MessageStatusListResult>, Observable<ResponseWrapper<MessageStatusListResult>>>() {
                    @Override
                    public Observable<ResponseWrapper<MessageStatusListResult>> call(ResponseWrapper<MessageStatusListResult> response) {
                        // 更新消息的撤回状态
                        // 转换成实体
                        List<MessageStatusRecord> records = MessageUtils.toTimedMessages(response.getData().msgStatusList, targetId);
                        // The response is passed on only after the status records are stored, so
                        // cb sees data that is already saved.
                        return ImRepository.getInstance().saveFriendsAsync(records)
                                .map(new Func1<Boolean, ResponseWrapper<MessageStatusListResult>>() {
                                    @Override
                                    public ResponseWrapper<MessageStatusListResult> call(Boolean aBoolean) {
                                        return response;
                                    }
                                });
                    }
                }).subscribe(new Action1<ResponseWrapper<MessageStatusListResult>>() {
            @Override
            public void call(ResponseWrapper<MessageStatusListResult> result) {
                // cb runs before the queued re-pull is checked.
                cb.onResult(result);
                if (recallState == RECALLMSG_NEXT_YES) {// 撤回拉取再次被请求需要重拉
                    // 这里为重新开始了
                    recallState = RECALLMSG_NEXT_NO;
                    fetchRecallMsgList(targetId, conversationType, cb);
                } else if (recallState == RECALLMSG_NEXT_WORKING) {
                    recallState = RECALLMSG_NEXT_NO;
                }
            }
        }, new Action1<Throwable>() {
            // On an exception the state returns to idle and any queued re-pull is dropped. cb is
            // notified through onError.
            @Override
            public void call(Throwable throwable) {
                recallState = RECALLMSG_NEXT_NO;
                IKLog.error("NWIMSDK", "getRecallMsgList error" + throwable.toString());
                throwable.printStackTrace();
                cb.onError(-1, throwable.getMessage());
            }
        });

    }


    // 返回值- 过滤后的数量
    public final synchronized int filterMessages(List<ChatMessageRecord> messages, long curUid, long targetId, int conversationType) {
        // 先过滤已经保存过的消息
        if (messages.size() > 0) {

            IKLog.debug("NWIMSDK", "过滤前：" + JsonUtils.getGson().toJson(messages));

            // Stored rows of the conversation are fetched with newMsgCursor as the bound passed to
            // getMessages.
            List<ChatMessageRecord> sameEntitys = ImRepository.getInstance().getMessages(curUid,
                    targetId, conversationType, newMsgCursor);

            IKLog.debug("NWIMSDK", "数据库消息sequenceId：" + JsonUtils.getGson().toJson(sameEntitys));

            // Removes from the caller's list, in place, every incoming record that matches a
            // stored one, then sorts and inserts the rest and returns how many were inserted.
            // Example: incoming A (seq 5, id 100), B (seq 0, id 200) and C (seq 7, id 300) against
            // stored (seq 5, id 0) and (seq 9, id 200): A matches on seq 5 and overwrites that
            // row, B matches on id 200, only C is inserted, and 1 is returned.
            Iterator<ChatMessageRecord> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ChatMessageRecord entity = iterator.next();
                for (ChatMessageRecord entity2 : sameEntitys) {
                    // check is same message
                    if (entity.sequenceId == 0) {
                        // A record with sequenceId 0 can only be matched by messageId.
                        if (entity.messageId == entity2.messageId) {
                            iterator.remove();
                            break;
                        }
                    } else {
                        if (entity.sequenceId == entity2.sequenceId) {
                            // The stored copy has no messageId, so the incoming record replaces it
                            // through saveMessageDirect before it is dropped from the insert list.
                            if (entity2.messageId == 0) {
                                ImRepository.getInstance().saveMessageDirect(entity);
                            }
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
        if (!messages.isEmpty()) {
            // Sorting by create time before insertMessages makes the insert order chronological.
            MessageUtils.sortConversationsByCreateTime(messages);
            IKLog.debug("NWIMSDK", "过滤后：" + JsonUtils.getGson().toJson(messages));
            ImRepository.getInstance().dao().insertMessages(messages);
        }
        // Empty input, or input made only of duplicates, returns 0.
        return messages.size();
    }

    /**
     * Inserts one record unless a stored one matches its messageId and sequenceId. It returns true
     * when a match existed and nothing was written, false after inserting, and false for null
     * without writing anything.
     */
    public synchronized boolean checkAndSaveMessage(ChatMessageRecord record, long curUid, long targetId, int conversationType) {
        if (record != null) {
            ChatMessageRecord holder = ImRepository.getInstance().getMessage(curUid, targetId, conversationType,
                    record.messageId, record.sequenceId);
            if (holder != null) {
                return true;
            } else {
                ImRepository.getInstance().dao().insertMessage(record);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Sets up push handling: configures the scheduler and adds a long-connection listener that
     * accepts only the seven listed push types and routes them.
     */
    public void registerPushListener() {
        scheduler.setDelay(5000L);
        // The listener is scheduledNewMsgRequest, so every trigger() ends in a new-message pull
        // for whichever conversation is current when it fires.
        scheduler.setListener(() -> scheduledNewMsgRequest());
        final Set<String> whitePushList = new HashSet<>(Arrays.asList(
                "im.n.new_msg",
                "im.n.create_group",
                "im.n.dismiss_group",
                "im.n.join_group",
                "im.n.quit_group",
                "im.n.kickout_group",
                "im.n.msg_status"
        ));
        ImLongConnectManager.getInstance().addListener(new JsonCallback() {
            @Override
            public void onJson(String tp, JSONObject bd) {
                // Push types outside the set, and pushes without a body, are ignored.
                if (whitePushList.contains(tp) && bd != null) {
                    IKLog.debug("NWIMSDK", "ImChatRepository, 收到IM下行，tp: " + tp +
                            "  bd: " + bd.toString());

                    // Status pushes carry conv_type and target_id at the top level and are not
                    // matched against the current conversation here; handleMsgStatusPush makes
                    // that check.
                    if (tp.equals("im.n.msg_status")) {
                        // 消息状态
                        try {
                            // getInt and getLong throw JSONException when a key is missing; the
                            // push is then logged and dropped.
                            int conversationType = bd.getInt("conv_type");
                            long targetId = bd.getLong("target_id");
                            ImChatRepository.this.handleMsgStatusPush(targetId, conversationType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IKLog.error("NWIMSDK", "conn error" + e.toString());
                        }

                    } else {
                        // The other types carry the message under "msg"; optJSONObject returns
                        // null when it is absent or not an object, and that null goes to
                        // MessageUtils.isSameConversation.
                        JSONObject msg = bd.optJSONObject("msg");
                        if (MessageUtils.isSameConversation(targetId, conversationType, msg)) {
                            IKLog.debug("NWIMSDK", "ImChatRepository, 属于当前会话的IM下行，tp: " + tp +
                                    "  bd: " + bd.toString());
                            // Only the inner msg object is passed on, so handlePrevMsgInfo reads
                            // prev_msg_info from it.
                            dispatchPushByType(msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a local message with custom content for the current or a given conversation and
     * returns it to b once ImRepository.hasMessage emits; no server call is made.
     */
    public <C extends MessageContent, T extends ChatMessage<?>> void insertMessage(CustomContentRequest<C> contentMessage, Class<T> messageClass, ItemResultCallback<T> b) {
        IKLog.debug("NWIMSDK", "本地插入消息：insertMessage");

        C entity = contentMessage.content;
        int contentType = contentMessage.customContentType;

        // A new client id on each call, so two inserts of the same content give two messages.
        long clientId = SequenceIdGenerator.nextId();

        // A conversationType or targetId of 0 in the request falls back to the registered
        // conversation. Example: targetId 0 while target 88 is registered builds the message for
        // 88.
        int curConversationType = contentMessage.conversationType == 0 ? this.conversationType : contentMessage.conversationType;
        long curTargetId = contentMessage.targetId == 0 ? this.targetId : contentMessage.targetId;

        final T message = MessageUtils.buildBaseMessage(messageClass, entity, contentType, curConversationType,
                curTargetId, clientId);

        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object ret) {
                if (b != null) {
                    // b receives the message built here, not a record read back from the store.
                    b.onItem(message);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (b != null) {
                    b.onError(-1000, throwable.getMessage());
                }
            }
        });
    }

    /**
     * Applies a status-change push to the current conversation by pulling the status list again
     * and passing the changed entries to msgStatusListener.
     */
    public void handleMsgStatusPush(long targetId, int conversationType) {
        // Invalid ids are only logged.
        if (ModelValidator.invalidTarget(targetId, conversationType)) {
            IKLog.error("NWIMSDK", "targetId = " + targetId + "conversationType = " + conversationType);
            return;
        }

        // 仅在长连接开始后处理
        if (longConnActive) {
            // 直接调用拉取列表，必须是当前会话
            if (targetId == this.targetId && conversationType == this.conversationType) {
                // Going through fetchRecallMsgList folds a push that arrives during a running pull
                // into one follow-up pull.
                fetchRecallMsgList(targetId, conversationType, new ResultCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        IKLog.error("NWIMSDK", "longCnnRecallMsgList errorCode = " + errorCode + "errorMessage = " + errorMsg);
                    }

                    // recallMsg.getData() is read directly here; fetchRecallMsgList calls onResult
                    // only after its filter has checked that the data is not null.
                    @Override
                    public void onResult(ResponseWrapper<MessageStatusListResult> recallMsg) {
                        // 通知消息更新
                        notifyNewMessageInConversation(recallMsg.getData().msgStatusList);
                    }
                });
            }
        }
    }

    /**
     * Marks the conversation read through the conversation manager, with FriendExtra as the extra
     * type and no callback.
     */
    public final void markConversationRead(long targetId, int conversationType) {
        IKLog.debug("NWIMSDK", "标记消息已读:markConversationRead");
        ConversationStatusRequest none = new ConversationStatusRequest();
        none.conversationType = conversationType;
        none.targetId = targetId;
        ImUserSession.getInstance().conversationManager.markConversationRead(none, FriendExtra.class, null);
    }

    // 通知回话更新最后一条消息
    public final void notifyConversationRefresh() {
        // Refreshes the whole conversation list; handleSendResult calls it after each confirmed
        // send.
        IKLog.debug("NWIMSDK", "通知回话刷新:notifyConversationRefresh");
        ImUserSession.getInstance().conversationManager.refreshConversations();
    }

    // 通知消息状态更新
    public final void notifyNewMessageInConversation(List<MessageStatus> msgStatusList) {
        IKLog.debug("NWIMSDK", "通知消息更新:notifyNewMessage");
        // Keeps entries with a non-zero versionId and the current conversationType; targetId is
        // not compared, because handleMsgStatusPush already limited the pull to the current
        // target.
        List<MessageStatus> messages = ListOps.filter(msgStatusList, new ListOps.Converter<MessageStatus, Boolean>() {
            @Override
            public Boolean call(MessageStatus entity) {
                return entity.versionId != 0 && entity.conversationType == conversationType;
            }
        });

        // An empty result or a missing listener skips the call.
        if (!messages.isEmpty() && msgStatusListener != null) {
            msgStatusListener.onList(messages);
        }
    }

    // 通知上层刷新某些消息
    public final <T extends ChatMessage<?>>  void notifyNewMessage(List<T> messages) {
        IKLog.debug("NWIMSDK", "通知消息更新:notifyNewMessage");
        // Keeps only messages of the current target and type. Example: with target 88 and type 2
        // registered, a batch holding messages for 88/2 and 77/2 delivers only the first.
        List<T> collected = ListOps.filter(messages, new ListOps.Converter<T, Boolean>() {
            @Override
            public Boolean call(T entity) {
                return entity.targetId == targetId && entity.conversationType == conversationType;
            }
        });
        if (!collected.isEmpty() && newMessageListener != null) {
            newMessageListener.onList(collected);
        }
    }

    /**
     * Parses on the computation scheduler and delivers on the main thread; errors, including the
     * ImDataException from parseLongConnMessage, are only printed.
     */
    public final void parseAndDeliver(JSONObject jsonObject) {
        Observable.just(jsonObject).subscribeOn(Schedulers.computation()).map(new Func1<JSONObject, String>() {
                    @Override
                    public String call(JSONObject jsonObject)  {
                        return toJsonString(jsonObject);
                    }
                })
                .map(new Func1<String, ChatMessage>() {
                    @Override
                    public ChatMessage call(String jsonString) {
                        return ImChatRepository.this.parseLongConnMessage(jsonString);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ChatMessage>() {
                    @Override
                    public void call(ChatMessage message) {
                        ImChatRepository.this.deliverSingleMessage(message);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Withdraws a message on the server and passes its new status to callback; when the server
     * marks it as the last message, the conversation's last message is refreshed first.
     */
    public void recallMessage(MessageDeleteRequest request, ProbeItemCallback callback) {
        IKLog.debug("NWIMSDK", "撤回消息:recallMessage");
        // Unlike the other calls, this check also requires a valid messageId.
        if (ModelValidator.invalidMessageId(request.targetId, request.conversationType, request.messageId)) {
            callback.onError(-1001, "invalid parameters");
            return;
        }
        MessageApi.withdrawMessage(request.targetId, request.messageId, request.conversationType, request.extra)
                .filter(new Func1<ResponseWrapper<MessageStatus>, Boolean>() {
                    @Override
                    public Boolean call(ResponseWrapper<MessageStatus> response) {
                        if (!response.isSuccess() && callback != null) {
                            String error = response.getErrorMessage();
                            callback.onError(response.getCode(), error == null ? "" : error);
                        }
                        // A successful response without data stops here with no callback.
                        return response.isSuccess() && response.getData() != null;
                    }
                })
                .map(new Func1<ResponseWrapper<MessageStatus>, MessageStatus>() {
                    @Override
                    public MessageStatus call(ResponseWrapper<MessageStatus> data) {
                        // Runs before callback.onItem, so the conversation list is updated first.
                        if (data.getData().isLastMsg) {
                            //通知会话更新最后一条消息
                            ImChatRepository.this.notifyConversationChanged(request.targetId, request.conversationType);
                        }
                        return data.getData();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MessageStatus>() {
                    @Override
                    public void call(MessageStatus data) {
                        if (callback != null) {
                            callback.onItem(data);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (callback != null) {
                            callback.onError(-1, throwable.getMessage());
                        }
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Makes a conversation current: the push listener, notifyNewMessage and the scheduled pull all
     * act on these four fields.
     */
    public <T extends ChatMessage<?>> void registerOnNewMessageListener(long targetId, int conversationType,
                                                                        Class<T> messageClass, ConfigListCallback<T> callback) {
        IKLog.debug("NWIMSDK", "注册新消息回调:registerOnNewMessageListener");
        this.newMessageListener = callback;
        this.messageClass = messageClass;
        this.targetId = targetId;
        this.conversationType = conversationType;
    }

    /**
     * Fetches a conversation's first screen from the server and saves it. It then sets
     * newMsgCursor to the newest stored version and reloads the first page from the store, so the
     * callback gets stored messages parsed into messageClass.
     */
    public final <T extends ChatMessage<?>> void requestFirstScreen(final ConversationQueryRequest takeChatRequest,
                                                                            final Class<T> messageClass, final ListResultCallback<T> cb) {
        IKLog.debug("NWIMSDK", "从网络请求首屏消息:requestFirstScreen");

        final long curUid = ImUserSession.getInstance().getCurrentUid();

        // Invalid input reports -1001 before any request is made.
        if (ModelValidator.invalidTarget(takeChatRequest.targetId, takeChatRequest.conversationType)) {
            cb.onError(-1001, "invalid parameters");
            return;
        }

        MessageApi.getFirstScreen(takeChatRequest.conversationType, takeChatRequest.targetId, takeChatRequest.extra)
                .doOnNext(new Action1<ResponseWrapper<MessageListResult>>() {
                    @Override
                    public void call(ResponseWrapper<MessageListResult> listResponseWrapper) {
                        if (!listResponseWrapper.isSuccess() && cb != null) {
                            String error = listResponseWrapper.getErrorMessage();
                            cb.onError(listResponseWrapper.getCode(), TextUtils.isEmpty(error) ? "" : error);
                            IKLog.error("NWIMSDK", error == null ? "" : error);
                        } else if (listResponseWrapper.getData() == null && cb != null) {
                            cb.onError(-1000, "");
                            IKLog.error("NWIMSDK", "Abnormal data");
                        }
                    }
                }).filter(new Func1<ResponseWrapper<MessageListResult>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<MessageListResult> listResponseWrapper) {
                return listResponseWrapper.isSuccess() && listResponseWrapper.getData() != null;
            }
        }).map(new Func1<ResponseWrapper<MessageListResult>, MessageListResult>() {
            @Override
            public MessageListResult call(ResponseWrapper<MessageListResult> listResponseWrapper) {
                return listResponseWrapper.getData();
            }
        }).observeOn(Schedulers.computation()).map(new Func1<MessageListResult, List<ChatMessageRecord>>() {
            @Override
            public List<ChatMessageRecord> call(MessageListResult listResponse) {
                return MessageUtils.parseRawMessages(listResponse.messageList);
            }
            // 获取消息之后,保存
        }).flatMap(new Func1<List<ChatMessageRecord>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(List<ChatMessageRecord> holders) {
                return ImRepository.getInstance().saveMessages(holders);
            }
        }).flatMap(new Func1<Boolean, Observable<List<T>>>() {
            @Override
            public Observable<List<T>> call(Boolean aBoolean) {
                // newMsgCursor is read from the store after the save, so later new-message pulls
                // start from the version of what was just saved.
                newMsgCursor = ImRepository.getInstance().dao().getLatestVersion(curUid,
                        takeChatRequest.targetId, takeChatRequest.conversationType);
                return ImRepository.getInstance().loadMessages(messageClass,
                        curUid, takeChatRequest.targetId, takeChatRequest.conversationType, 0);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> messages) {
                        // historyCursor moves only for a non-empty page; the callback runs even
                        // for an empty one.
                        if (messages != null && !messages.isEmpty()) {
                            historyCursor = MessageUtils.minVersionId(messages, historyCursor);
                        }
                        if (cb != null) {
                            // The more-history flag is passed as true here; hasMoreHistory is left
                            // as it was.
                            cb.onList(messages, true);
                        }
                        // 主线程通知事件
                        ImUserSession.getInstance().userInfoManager.parseMessageUsers(messages);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (cb != null) {
                            cb.onError(-1000, throwable.getMessage());
                        }
                        IKLog.error("NWIMSDK", throwable.getMessage());
                    }
                });
    }

    /**
     * Fetches an older page from the server, saves it, then reloads from the store below
     * historyCursor, so stored and newly saved messages come back in one list.
     */
    public final <T extends ChatMessage<?>> void requestHistoryMsgsFromNet(final ConversationQueryRequest takeChatRequest,
                                                                       final Class<T> messageClass, final ListResultCallback<T> cb) {
        IKLog.debug("NWIMSDK", "从网络请求历史:requestHistoryMsgsFromNet");
        if (ModelValidator.invalidTarget(takeChatRequest.targetId, takeChatRequest.conversationType)) {
            cb.onError(-1001, "invalid parameters");
            return;
        }

        final long curUid = ImUserSession.getInstance().getCurrentUid();
        // The value countMessages emits is sent to the server as the history cursor.
        ImRepository.getInstance().countMessages(curUid, takeChatRequest.targetId,
                takeChatRequest.conversationType)
                .flatMap(new Func1<Long, Observable<ResponseWrapper<MessageListPage>>>() {
                    @Override
                    public Observable<ResponseWrapper<MessageListPage>> call(Long cursor) {
                        return MessageApi.getHistoryMsgs(takeChatRequest.conversationType,
                                takeChatRequest.targetId, cursor, takeChatRequest.extra);
                    }
                }).doOnNext(new Action1<ResponseWrapper<MessageListPage>>() {
            @Override
            public void call(ResponseWrapper<MessageListPage> listResponseWrapper) {
                if (!listResponseWrapper.isSuccess() && cb != null) {
                    String error = listResponseWrapper.getErrorMessage();
                    cb.onError(listResponseWrapper.getCode(), error == null ? "" : error);
                    IKLog.error("NWIMSDK", error);
                } else if (listResponseWrapper.getData() == null && cb != null) {
                    cb.onError(-1000, "内部错误");
                    IKLog.error("NWIMSDK", "Abnormal data");
                }
            }
        }).filter(new Func1<ResponseWrapper<MessageListPage>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<MessageListPage> listResponseWrapper) {
                return listResponseWrapper.isSuccess() && listResponseWrapper.getData() != null;
            }
        }).map(new Func1<ResponseWrapper<MessageListPage>, List<ChatMessageRecord>>() {
            @Override
            public List<ChatMessageRecord> call(ResponseWrapper<MessageListPage> listResponseWrapper) {
                // Overwritten from each response, so the flag later passed to cb comes from the
                // latest server page.
                hasMoreHistory = listResponseWrapper.getData().hasMore;
                return MessageUtils.parseRawMessages(listResponseWrapper.getData().messageList);
            }
        }).flatMap(new Func1<List<ChatMessageRecord>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(List<ChatMessageRecord> holders) {
                return ImRepository.getInstance().saveMessages(holders);
            }
        }).flatMap(new Func1<Boolean, Observable<List<T>>>() {
            @Override
            public Observable<List<T>> call(Boolean aBoolean) {
                // Reloads with historyCursor, the same bound as the short local page that led
                // here.
                return ImRepository.getInstance().loadMessages(messageClass,
                        curUid, takeChatRequest.targetId, takeChatRequest.conversationType, historyCursor); }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<T>>() {
                    @Override
                    public void call(List<T> messages) {
                        // An empty reload leaves historyCursor where it was; cb still receives the
                        // empty list.
                        if (!messages.isEmpty()) {
                            historyCursor = MessageUtils.minVersionId(messages, historyCursor);
                        }
                        if (cb != null) {
                            cb.onList(messages, hasMoreHistory);
                        }

                        // 主线程，通知事件
                        ImUserSession.getInstance().userInfoManager.parseMessageUsers(messages);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        if (cb != null) {
                            cb.onError(-1000, throwable.getMessage());
                        }
                        IKLog.error("NWIMSDK", throwable.getMessage());
                    }
                });
    }

    /**
     * Refreshes message statuses page by page, then loads messages. recallState is forced idle
     * first so an earlier pull cannot block this one; while the server reports hasMore it calls
     * itself again, and once done, or on any error, it sets longConnActive and opens the
     * conversation from the store.
     */
    public synchronized <T extends ChatMessage<?>> void fetchMessageListPage(final long curUid,
                                      final ConversationQueryRequest request, final Class<T> messageClass, final ListResultCallback<T> cb) {
        // 先拉取最新的消息状态详情，确保所有的消息都可以被覆盖
        recallState = RECALLMSG_NEXT_NO;
        fetchRecallMsgList(request.targetId, request.conversationType, new ResultCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                // An error still goes on to load messages, using whatever statuses are already
                // stored.
                longConnActive = true;
                ImChatRepository.this.loadCachedMessages(curUid, request, messageClass, cb);
            }

            @Override
            public void onResult(ResponseWrapper<MessageStatusListResult> result) {
                if (result.getData() != null && result.getData().hasMore) {
                    // Each repeat reads the stored version again before requesting the next status
                    // page.
                    ImChatRepository.this.fetchMessageListPage(curUid, request, messageClass, cb);
                } else {
                    longConnActive = true;
                    ImChatRepository.this.loadCachedMessages(curUid, request, messageClass, cb);
                }
            }
        });
    }

    /**
     * Pulls messages newer than newMsgCursor, drops those already stored, inserts the rest, moves
     * the cursor and delivers what was new. Overlapping calls are folded through newMsgState, and
     * a large result with a moved cursor starts another pull.
     */
    public final synchronized <T extends ChatMessage<?>> void requestNewMsgs(ConversationQueryRequest takeChatRequest,
                                                 final Class<T> messageClass, final boolean fromScheduler) {
        IKLog.debug("NWIMSDK", "请求新增:requestNewMsgs");
        // Invalid input returns without a request; there is no callback to report it.
        if (ModelValidator.invalidTarget(takeChatRequest.targetId,
                takeChatRequest.conversationType)) {
            return;
        }

        extra = takeChatRequest.extra;

        final long curUid = ImUserSession.getInstance().getCurrentUid();

        // Same coalescing as fetchRecallMsgList; see the NEWMSG_NEXT_* constants.
        if (newMsgState == NEWMSG_NEXT_NO) { // 开始拉取数据
            newMsgState = NEWMSG_NEXT_WORKING;
        } else {
            if (newMsgState == NEWMSG_NEXT_WORKING) {
                newMsgState = NEWMSG_NEXT_YES;
            }
            return;
        }

        MessageApi.requestNewMessages(takeChatRequest.conversationType, takeChatRequest.targetId,
                newMsgCursor, takeChatRequest.extra)
                .filter(new Func1<ResponseWrapper<MessageListPage>, Boolean>() {
                    @Override
                    public Boolean call(ResponseWrapper<MessageListPage> listResponseWrapper) {
                        // A failed response still settles the state, so later calls are not
                        // blocked, and runs any queued re-pull.
                        if (!listResponseWrapper.isSuccess() || listResponseWrapper.getData() == null) {
                            String error = listResponseWrapper.getErrorMessage();
                            IKLog.error("NWIMSDK", error == null ? "" : error);

                            if (newMsgState == NEWMSG_NEXT_YES) { // 新消息的拉取再次请求需要重拉
                                newMsgState = NEWMSG_NEXT_NO;
                                requestNewMsgs(takeChatRequest, messageClass, false);
                            } else if (newMsgState == NEWMSG_NEXT_WORKING) {
                                newMsgState = NEWMSG_NEXT_NO;
                            }
                        }
                        return listResponseWrapper.isSuccess() && listResponseWrapper.getData() != null;
                    }
                }).observeOn(Schedulers.io()).map(new Func1<ResponseWrapper<MessageListPage>, DedupedList<T>>() {
            @Override
            public DedupedList<T> call(ResponseWrapper<MessageListPage> listResponseWrapper) {
                // Parsing, filtering and database writes run on the io scheduler.
                List<ChatMessageRecord> data = MessageUtils.parseRawMessages(listResponseWrapper.getData().messageList);
                IKLog.debug("NWIMSDK", "请求新增开始过滤");
                // data is filtered in place; the returned count is the number of records inserted.
                int sizeBeforeUniq = ImChatRepository.this.filterMessages(data, curUid,
                        takeChatRequest.targetId, takeChatRequest.conversationType);
                // The old cursor is kept so the main-thread step can tell whether this pull moved
                // it.
                ImChatRepository.this.lastVersionId = ImChatRepository.this.newMsgCursor; // 赋值上次拉取请求后的newMsgCursor
                ImChatRepository.this.newMsgCursor = ImRepository.getInstance().dao().getLatestVersion(curUid,
                        takeChatRequest.targetId, takeChatRequest.conversationType);
                // Only the records still in data after filtering are parsed.
                List<T> messages = MessageUtils.parseMessages(data, messageClass);

                // The pair's second element is used to read users from the store;
                // fillUserAndRecall applies them to the messages before delivery.
                Pair ids = MessageUtils.extractIds(messages);
                MessageUtils.fillUserAndRecall(null,
                        MessageUtils.indexByUid(ImRepository.getInstance().dao().getUsers((List) ids.second)), messages);
                if (fromScheduler) {
                    IKLog.debug("NWIMSDK", "ImChatRepository, 长链接定时，拉取新增，过滤后的结果，数据: " +
                            JsonUtils.getGson().toJson(messages));
                }
                // The count stored next to the messages is the result of filterMessages.
                return new DedupedList<>(messages, sizeBeforeUniq);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DedupedList<T>>() {
            @Override
            public void call(DedupedList<T> dedupedList) {
                List<T> dataAfterUniq = dedupedList.dataAfterUniq;
                IKLog.debug("NWIMSDK", "抛给业务层数据：" + JsonUtils.getGson().toJson(dataAfterUniq));
                // Delivery is filtered again to the current conversation, so a pull that completes
                // after a switch delivers nothing for the old one.
                ImChatRepository.this.notifyNewMessage(dataAfterUniq);
                ImUserSession.getInstance().userInfoManager.parseMessageUsers(dataAfterUniq);

                // A queued request is handled before continuation paging; both restart with
                // fromScheduler false.
                if (newMsgState == NEWMSG_NEXT_YES) {
                    // 新消息的拉取再次请求需要重拉
                    newMsgState = NEWMSG_NEXT_NO;
                    requestNewMsgs(takeChatRequest, messageClass, false);
                } else if (newMsgState == NEWMSG_NEXT_WORKING) {
                    newMsgState = NEWMSG_NEXT_NO;
                    // Paging continues only when at least 15 records were inserted and the cursor
                    // moved. Example: 20 inserted with the cursor going from 500 to 620 runs
                    // another pull; 20 inserted with the cursor still at 500 stops, and so does 14
                    // inserted.
                    if (dedupedList.sizeBeforeUniq >= 15 && ImChatRepository.this.lastVersionId != ImChatRepository.this.newMsgCursor) {
                        // 本次拉取数量较多且游标有变化，继续拉取
                        requestNewMsgs(takeChatRequest, messageClass, false);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Any exception returns the state to idle, and a queued re-pull is dropped.
                newMsgState = NEWMSG_NEXT_NO;
                IKLog.error("NWIMSDK", throwable.getMessage());
                throwable.printStackTrace();
            }
        });

    }

    /**
     * Resends a stored group message by its content type, reusing its sequenceId as clientId and
     * its own class; receiverInfo is null, as in the group send methods. Types other than 1, 2, 3
     * and 35 go through sendCustomMessage.
     */
    public <T extends ChatMessage<?>> void resendGroupMsg(MessageEntityRequest<T> resend, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "群聊重发消息：resendGroupMsg");
        final T message = resend.msgEntity;
        final int conversationType = message.conversationType;
        final long targetId = message.targetId;
        final int contentType = message.contentType;
        final long clientId = message.sequenceId;
        // The raw runtime class gives the rebuilt message the same concrete type as the stored
        // one.
        final Class messageClass = message.getClass();
        if (contentType == 1) {
            sendTextMessage(message.content.content, targetId, conversationType, clientId, resend.extra,
                    resend.senderInfo, null, messageClass, cb);
        } else if (contentType == 2) {
            // The cast expects type 2 to carry ImageContent; a stored message with other content
            // raises ClassCastException here.
            ImageContent content = (ImageContent) message.content;
            sendImageMessage(content.content, content.extend, targetId, conversationType, clientId,
                    resend.extra, resend.senderInfo, null, messageClass, cb);
        } else if (contentType == 3) {
            VideoContent content = (VideoContent) message.content;
            sendVoiceMessage(content.content, content.duration, content.extend, targetId,
                    conversationType, clientId, resend.extra, resend.senderInfo, null, messageClass, cb);
        } else if (contentType == 35) {
            // Type 35 content is read back as the users, text and remindType that
            // sendTextAtMessage packed.
            MemberChangeContent content = (MemberChangeContent) message.content;
            sendTextAtMessage(content.content, content.users, targetId, conversationType, clientId,
                    content.type, resend.extra, resend.senderInfo, null, messageClass, cb);
        } else {
            sendCustomMessage(message.content, contentType, targetId, conversationType,
                    clientId, resend.extra, resend.senderInfo, null, messageClass, cb);
        }
    }

    /**
     * Private counterpart of resendGroupMsg: it passes the request's receiverInfo and has no
     * branch for type 35, which goes to sendCustomMessage.
     */
    public <T extends ChatMessage<?>> void resendPrivateMsg(PeerMessageEntityRequest<T> resend, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "私聊重发消息:resendPrivateMsg");
        final T message = resend.msgEntity;
        final int conversationType = message.conversationType;
        final long targetId = message.targetId;
        final int contentType = message.contentType;
        final long clientId = message.sequenceId;
        final Class messageClass = message.getClass();
        // Same type routing as the group resend for types 1, 2 and 3.
        if (contentType == 1) {
            sendTextMessage(message.content.content, targetId, conversationType, clientId, resend.extra,
                    resend.senderInfo, resend.receiverInfo, messageClass, cb);
        } else if (contentType == 2) {
            ImageContent content = (ImageContent) message.content;
            sendImageMessage(content.content, content.extend, targetId, conversationType, clientId, resend.extra,
                    resend.senderInfo, resend.receiverInfo, messageClass, cb);

        } else if (contentType == 3) {
            // 发送语音消息
            VideoContent content = (VideoContent) message.content;
            sendVoiceMessage(content.content, content.duration, content.extend, targetId,
                    conversationType, clientId, resend.extra, resend.senderInfo, resend.receiverInfo, messageClass, cb);
        } else {
            sendCustomMessage(message.content, contentType, targetId, conversationType,
                    clientId, resend.extra, resend.senderInfo, resend.receiverInfo, messageClass, cb);
        }
    }


    /**
     * Sends any registered content type: the same steps as sendTextMessage, but the payload is the
     * given content with its contentType, sent through MessageApi.sendMessage.
     */
    public final <T extends ChatMessage<?>, C extends MessageContent> void sendCustomMessage(final C entity, final int contentType, final long targetId,
                                                       final int conversationType, final long clientId, final Object extra,
                                                       final UserInfoDto senderInfo, final UserInfoDto receiverInfo, final Class<T> messageClass, final ProgressCallback<T> cb) {
        // 校验内容类型
        if (TypeRegistry.getInstance().getType(contentType) == null) {
            // An unregistered type only logs and returns: no message is built and cb is not
            // called.
            IKLog.error("NWIMSDK", "⚠️⚠️⚠️⚠️⚠️⚠️⚠️请注册自定义消息类型");
            return;
        }

        final T message = MessageUtils.buildMessage(messageClass, entity,
                contentType, conversationType, targetId, clientId);

        if (ModelValidator.rejectInvalidCall(targetId, conversationType, cb, message)) {
            return;
        }
        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Object, Observable<ResponseWrapper<T>>>() {
                    @Override
                    public Observable<ResponseWrapper<T>> call(Object o) {
                        //通知回话显示发送中
                        updateSendingConversation(message, senderInfo, receiverInfo);

                        // 添加发送状态
                        message.status = 1;
                        if (cb != null) {
                            cb.onEnd(message);
                        }
                        // contentType travels with the content, so the server and later parsing
                        // see the registered type.
                        return MessageApi.sendMessage(entity, contentType, targetId,
                                conversationType, clientId, extra, senderInfo, receiverInfo, messageClass);
                    }
                }).doOnNext(new Action1<ResponseWrapper<T>>() {
            @Override
            public void call(ResponseWrapper<T> entityResponse) {
                if (!entityResponse.isSuccess() && cb != null) {
                    final String error = entityResponse.getErrorMessage();

                    message.status = 2; // 添加发送状态
                    cb.onUpdate(entityResponse.getCode(), error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error);
                } else if (entityResponse.getBody() == null && cb != null) {
                    message.status = 2; // 添加发送状态
                    cb.onUpdate(-1000, "数据异常", message);

                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", "Abnormal data");
                }
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> entityResponse) {
                return entityResponse.isSuccess() && entityResponse.getBody() != null;
            }
        }).observeOn(Schedulers.computation())
                .map(new Func1<ResponseWrapper<T>, T>() {
                    @Override
                    public T call(ResponseWrapper<T> entityResponse) {
                        return MessageUtils.parseResponseData(entityResponse, messageClass);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                handleSendResult(result, cb, (T) message, senderInfo, receiverInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                message.status = 2; // 添加发送状态
                if (cb != null) {
                    cb.onUpdate(-1000, throwable.getMessage(), message);
                }

                ImRepository.getInstance().saveMessage(message);
                //通知回话显示失败
                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                throwable.printStackTrace();
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });

    }

    /**
     * Group custom send: conversation type 2, no receiverInfo and a fresh client id.
     */
    public <T extends ChatMessage<?>> void sendGroupCustomMessage(ContentTargetRequest<?> customMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送群聊自定义消息:sendGroupCustomMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendCustomMessage(customMessage.content, customMessage.contentType,
                customMessage.targetId, 2, clientId, customMessage.extra, customMessage.senderInfo, null, messageClass, cb);
    }

    public void registerMsgStatusListener(ProbeListCallback callback) {
        IKLog.debug("NWIMSDK", "注册消息状态监听:registerMsgStatusListener");
        this.msgStatusListener = callback;
    }

    /**
     * Group image send: conversation type 2 and null receiverInfo, handed to sendImageMessage.
     */
    public <T extends ChatMessage<?>> void sendGroupImageMessage(FileTargetRequest imageMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送群聊图片消息:sendGroupImageMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendImageMessage(imageMessage.fileUri, imageMessage.extend, imageMessage.targetId,
                2, clientId, imageMessage.extra, imageMessage.senderInfo, null, messageClass, cb);
    }

    /**
     * Group mention send, handed to sendTextAtMessage with conversation type 2.
     */
    public <T extends ChatMessage<?>> void sendGroupTextAtMessage(MentionMessageRequest textMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送群聊At消息:sendGroupTextAtMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendTextAtMessage(textMessage.content, textMessage.userList, textMessage.targetId,
                2, clientId, textMessage.remindType, textMessage.extra, textMessage.senderInfo, null, messageClass, cb);
    }

    /**
     * Group text send with conversation type 2 and null receiverInfo.
     */
    public <T extends ChatMessage<?>> void sendGroupTextMessage(TextTargetRequest textMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送群聊文本消息:sendGroupTextMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendTextMessage(textMessage.content, textMessage.targetId,
                2, clientId, textMessage.extra, textMessage.senderInfo, null, messageClass, cb);
    }

    /**
     * Group voice send with conversation type 2 and null receiverInfo.
     */
    public <T extends ChatMessage<?>> void sendGroupVoiceMessage(MediaMessageRequest mediaMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送群聊语音消息:sendGroupVoiceMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendVoiceMessage(mediaMessage.fileUri, mediaMessage.duration, mediaMessage.extend,
                mediaMessage.targetId, 2, clientId, mediaMessage.extra, mediaMessage.senderInfo, null, messageClass, cb);
    }

    /**
     * Image send: resolve the URI, read the image size, validate the file, upload it, then send
     * the URL with width, height and extend. A failure at any step sets status 2, saves the
     * message and posts the failed conversation state.
     */
    public final <T extends ChatMessage<?>>  void sendImageMessage(String targetUrl, String extend, long targetId, int conversationType,
                                                               long clientId, Object extra, UserInfoDto senderInfo, UserInfoDto receiverInfo,
                                                               Class<T> messageClass, ProgressCallback<T> cb) {
        final String localPath = DbFileUtils.getPath(AppEnvironment.getInstance().getContext(), Uri.parse(targetUrl));
        final String localUri = "file://" + localPath;

        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without decoding
        // the pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localPath, opts);

        // The same opts values go into the local message and, after the upload, into the
        // ImageContent, so both carry the same size; content type 2 is what the resend methods
        // route back here.
        T message = MessageUtils.buildMediaMessage(messageClass, localUri, extend,
                opts.outWidth, opts.outHeight, 2, conversationType, targetId, clientId);

        if (ModelValidator.rejectInvalidCall(targetId, conversationType, cb, message)) {
            return;
        }

        ImRepository.getInstance().hasMessage(message).observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean aBoolean) {
                        //通知回话显示发送中
                        updateSendingConversation(message, senderInfo, receiverInfo);

                        // Both a missing path and a file that fails DbFileUtils.isImageFile stop
                        // the chain before the upload.
                        boolean isPath = !TextUtils.isEmpty(localPath) && new File(localPath).exists();
                        if (!isPath) {
                            if (cb != null) {
                                message.status = 2; // 添加发送状态
                                cb.onUpdate(-1, "图片路径错误，或者无法解析图片路径，" + targetUrl, message);
                                ImRepository.getInstance().saveMessage(message);
                                //通知回话显示失败
                                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                                IKLog.error("NWIMSDK", "图片路径错误，或者无法解析图片路径，" + targetUrl);
                            }
                        } else if (!DbFileUtils.isImageFile(localPath)) {
                            // isPath doubles as the pass flag, so a non-image file stops the chain
                            // like a missing one.
                            isPath = false;
                            if (cb != null) {
                                message.status = 2; // 添加发送状态
                                cb.onUpdate(-1, "不是正确的图片文件，" + targetUrl, message);
                                ImRepository.getInstance().saveMessage(message);
                                //通知回话显示失败
                                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                                IKLog.error("NWIMSDK", "不是正确的图片文件，" + targetUrl);
                            }
                        }

                        if (isPath && cb != null) {
                            message.status = 1;
                            cb.onEnd(message);
                        }
                        return isPath;
                    }
                }).flatMap(new Func1<Boolean, Observable<ResponseWrapper<ResourceUrl>>>() {

            @Override
            public Observable<ResponseWrapper<ResourceUrl>> call(Boolean aBoolean) {
                // 上传
                return ImageUploadApi.uploadImage(new File(localPath));
            }
        }).doOnNext(new Action1<ResponseWrapper<ResourceUrl>>() {
            @Override
            public void call(ResponseWrapper<ResourceUrl> imageResponseWrapper) {
                if (!imageResponseWrapper.isSuccess() && cb != null) {
                    final String error = imageResponseWrapper.getErrorMessage();
                    message.status = 2; // 添加发送状态
                    cb.onUpdate(imageResponseWrapper.getCode(), error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error);
                } else if ((imageResponseWrapper.getData() == null || imageResponseWrapper.getData().url == null) && cb != null) {
                    message.status = 2; // 添加发送状态
                    cb.onUpdate(-1000, "图片上传失败", message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", "图片上传失败");
                }
            }
        }).filter(new Func1<ResponseWrapper<ResourceUrl>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<ResourceUrl> imageResponseWrapper) {
                return imageResponseWrapper.isSuccess() && imageResponseWrapper.getData() != null && imageResponseWrapper.getData().url != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<ResourceUrl>, ResourceUrl>() {
            @Override
            public ResourceUrl call(ResponseWrapper<ResourceUrl> imageResponseWrapper) {
                return imageResponseWrapper.getData();
            }
        }).flatMap(new Func1<ResourceUrl, Observable<ResponseWrapper<T>>>() {
            @Override
            public Observable<ResponseWrapper<T>> call(ResourceUrl data) {
                ImageContent body = new ImageContent();
                body.content = data.url;
                body.extend = extend;
                body.width = opts.outWidth;
                body.height = opts.outHeight;
                // 发送
                return MessageApi.sendImageMessage(body, targetId, conversationType, clientId, extra, senderInfo, receiverInfo, messageClass);
            }
        }).filter(new Func1<ResponseWrapper<T>, Boolean>() {
            @Override
            public Boolean call(ResponseWrapper<T> entityResponse) {
                // As in the voice path, a rejected send is reported inside this filter rather than
                // in a separate doOnNext.
                boolean isSucc = entityResponse.isSuccess();
                if (!isSucc && cb != null) {
                    final String error = entityResponse.getErrorMessage();

                    message.status = 2; // 添加发送状态
                    cb.onUpdate(entityResponse.getCode(), error == null ? "" : error, message);
                    ImRepository.getInstance().saveMessage(message);
                    //通知回话显示失败
                    updateSendingConversationFailed(message, senderInfo, receiverInfo);
                    IKLog.error("NWIMSDK", error == null ? "" : error);
                }
                return entityResponse.isSuccess() && entityResponse.getBody() != null && entityResponse.getBody() != null;
            }
        }).observeOn(Schedulers.computation()).map(new Func1<ResponseWrapper<T>, T>() {
            @Override
            public T call(ResponseWrapper<T> entityResponse) {
                return MessageUtils.parseResponseData(entityResponse, messageClass);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T result) {
                handleSendResult(result, cb, (T) message, senderInfo, receiverInfo);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                message.status = 2; // 添加发送状态
                if (cb != null) {
                    cb.onUpdate(-1000, throwable.getMessage(), message);
                }

                ImRepository.getInstance().saveMessage(message);
                //通知回话显示失败
                updateSendingConversationFailed(message, senderInfo, receiverInfo);
                throwable.printStackTrace();
                IKLog.error("NWIMSDK", throwable.getMessage());
            }
        });
    }

    /**
     * Finishes a send on the main thread. A valid server entity is saved, reported through
     * cb.onStart and followed by a conversation list refresh; an invalid one sets the local
     * message to status 2, saves it, reports -1000 and posts the failed state.
     */
    public final <T extends ChatMessage<?>> void handleSendResult(T messageEntity, ProgressCallback<T> cb, T message, UserInfoDto senderInfo, UserInfoDto receiverInfo) {
        boolean isSuc = ModelValidator.isValidMessageEntity(messageEntity);
        // Validity is decided by ModelValidator.isValidMessageEntity on the server's entity, not
        // on the local message.
        if (isSuc) {
            // 成功
            ImRepository.getInstance().saveMessage(messageEntity);
            if (cb != null) {
                cb.onStart(messageEntity);
            }
            // 回话更新最后一条消息
            notifyConversationRefresh();
        } else {
            // The local message, not the server entity, is saved as the failed copy, so it keeps
            // its local content and client id.
            message.status = 2; // 添加发送状态
            if (cb != null) {
                cb.onUpdate(-1000, "数据异常", message);
            }

            ImRepository.getInstance().saveMessage(message);
            //通知回话显示失败
            updateSendingConversationFailed(message, senderInfo, receiverInfo);
        }
    }

    /**
     * Private custom send: the receiver's uid is the target, the type is 1 and a fresh client id
     * is generated.
     */
    public <T extends ChatMessage<?>> void sendPrivateCustomMessage(ContentMessageRequest<?> customMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送自定义消息:sendPrivateCustomMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendCustomMessage(customMessage.content, customMessage.contentType,
                customMessage.receiverInfo.uid, 1, clientId, customMessage.extra, customMessage.senderInfo, customMessage.receiverInfo, messageClass, cb);
    }

    /**
     * Private image send: the receiver's uid is the target and the type is 1.
     */
    public <T extends ChatMessage<?>> void sendPrivateImageMessage(FileMessageRequest imageMessage, Class<T> messageClass, ProgressCallback<T> cb) {
        IKLog.debug("NWIMSDK", "发送图片消息:sendPrivateImageMessage");
        long clientId = SequenceIdGenerator.nextId();
        sendImageMessage(imageMessage.fileUri, imageMessage.extend,
                imageMessage.receiverInfo.uid, 1, clientId, imageMessage.extra, imageMessage.senderInfo, imageMessage.receiverInfo, messageClass, cb);
    }

    /**
     * Used by the first map in parseAndDeliver to turn the pushed object into the string
     * parseLongConnMessage expects.
     */
    public static String toJsonString(JSONObject jo)  {
        return jo.toString();
    }

    // 通知会话更新最后一条消息
    public final void notifyConversationChanged(long targetId, int conversationType) {
        // Only asks the conversation manager to update the last message for this target;
        // recallMessage calls it when the withdrawn message was the last one.
        ImUserSession.getInstance().conversationManager.updateLastMessage(targetId, conversationType);
    }
}
