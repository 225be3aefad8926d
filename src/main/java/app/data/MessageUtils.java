/*
 * Converts between network JSON, stored records (ConversationRecord, ChatMessageRecord,
 * MessageStatusRecord, UserInfoRecord) and in-memory Conversation and ChatMessage models, and
 * builds outgoing messages and conversation summaries for the current session user. Parsing
 * helpers turn JSON or strings into models and drop entries that ModelValidator rejects. Index
 * helpers key records by id so that fillUserAndRecall can merge user and recall data into parsed
 * messages. The build* methods create content through createContent, fill type-specific fields,
 * then pass it to buildBaseMessage, which reads the latest stored version from the ImRepository
 * DAO. The load* methods and buildConversation read the stored conversation and overwrite its
 * last-message fields.
 */
package app.data;

import android.util.Pair;

import com.google.gson.JsonElement;

import app.chat.TypeRegistry;
import app.chat.model.ChatMessageRecord;
import app.chat.model.ConversationRecord;
import app.chat.model.MessageStatusRecord;
import app.chat.model.UserInfoRecord;
import app.data.response.ResponseWrapper;
import app.im.message.ImageContent;
import app.im.message.MemberChangeContent;
import app.im.message.MessageContent;
import app.im.message.VideoContent;
import app.im.model.ChatMessage;
import app.im.model.Conversation;
import app.im.model.DefaultUserInfo;
import app.im.model.MessageStatus;
import app.im.model.UserInfo;
import app.im.model.UserInfoDto;
import app.im.repo.ImRepository;
import app.im.sdk.RealDataFiller;
import app.im.sdk.RealDataMessage;
import app.log2.IKLog;
import im.core.ImUserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class MessageUtils {

    /**
     * Returns the smallest versionId in the list, or def when the list is empty; for versionIds
     * 30, 10, 20 the scan keeps 30, then 10, and returns 10.
     */
    public static <T extends ChatMessage<?>> long minVersionId(List<T> list, long def) {
        if(list.isEmpty()) {
            return def;
        }

        long min = Long.MAX_VALUE;
        for(T ele : list) {
            if(isLessThan(ele.versionId, min)) {
                min = ele.versionId;
            }
        }

        return min;
    }

    /**
     * Looks up the content class registered for the numeric type in TypeRegistry, falls back to
     * plain MessageContent when none is registered, and instantiates it through its no-argument
     * constructor. Returns null only when reflective construction throws; the cast to T is
     * unchecked.
     */
    public static <T extends MessageContent> T createContent(int type) {
        Class<? extends MessageContent> tClz = TypeRegistry.getInstance().getType(type);

        if(tClz == null) {
            tClz = MessageContent.class;
        }

        try {
            return (T) tClz.newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * A null conversation yields an empty ConversationRecord rather than null, so callers always
     * get an object back.
     */
    public static <T extends Conversation<?, ?>> ConversationRecord toConversation(T ele) {
        if(ele == null) {
            return new ConversationRecord();
        }
        return ConversationRecord.fromConversationItem(ele);
    }

    /**
     * Decodes each JSON element into a ConversationRecord and keeps only those ModelValidator
     * accepts, in input order; null or empty input returns a new, mutable, empty list.
     */
    public static List<ConversationRecord> parseConversations(List<JsonElement> list) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int entitySize = list.size();
        List<ConversationRecord> entities = new ArrayList<>(entitySize);

        for(int idx = 0; idx < entitySize; ++idx) {
            final JsonElement cc = list.get(idx);
            ConversationRecord ni = ConversationRecord.fromJson(cc);
            final boolean valid = ModelValidator.isValidConversationRecord(ni);
            if(valid) {
                entities.add(ni);
            }
        }
        return entities;
    }

    /**
     * Converts every conversation without validation, so the output has one record per input
     * element, in the same order.
     */
    public static <T extends Conversation<?, ?>> List<ConversationRecord> toConversations(List<T> list) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int entitySize = list.size();
        List<ConversationRecord> entities = new ArrayList<>(entitySize);

        for(int idx = 0; idx < entitySize; ++idx) {
            final Conversation<?, ?> cc = list.get(idx);
            ConversationRecord ni = ConversationRecord.fromConversationItem(cc);
            entities.add(ni);
        }
        return entities;
    }

    /**
     * Each element is serialized back to a JSON string and decoded as class cc; entries that fail
     * ModelValidator.isValidConversation are dropped.
     */
    public static <T extends Conversation<?, ?>> List<T> parseTypedList(List<JsonElement> list, Class<T> cc) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int listSize = list.size();
        List<T> ones = new ArrayList<>(listSize);
        for(int idx = 0;idx < listSize; ++idx) {
            final JsonElement one = list.get(idx);
            final String s = one.toString();
            T con = (T) Conversation.fromJson(s, cc);
            if(ModelValidator.isValidConversation(con)){
                ones.add(con);
            }
        }

        return ones;
    }

    /**
     * Returns a mutable ArrayList holding just con, unlike Collections.singletonList, so callers
     * may add more items; a null con is still added.
     */
    public static <T extends Conversation<?, ?>> List<T> singletonList(T con) {

        List<T> out = new ArrayList<>();

        out.add(con);

        return out;
    }

    /**
     * Null input yields an empty UserInfoRecord instead of null.
     */
    public static <T extends UserInfo> UserInfoRecord toUserInfo(final T info) {
        if(info == null) {
            return new UserInfoRecord();
        }
        return UserInfoRecord.fromUserInfoEntity(info);
    }

    /**
     * Mutable one-element list for user info, built the same way as singletonList.
     */
    public static <T extends UserInfo> List<T> singletonUserList(T info) {
        List<T> out = new ArrayList<>();

        out.add(info);

        return out;
    }


    /**
     * Builds a concurrent map from messageId to status record; when two records share a messageId
     * the later one in the list wins. The list must be non-null because isEmpty is called on it
     * directly.
     */
    public static ConcurrentHashMap<Long, MessageStatusRecord> indexByMessageId(List<MessageStatusRecord> statusEntities) {
        ConcurrentHashMap<Long,  MessageStatusRecord> out = new ConcurrentHashMap<>();
        if(statusEntities.isEmpty()) {
            return out;
        }

        final int size = statusEntities.size();
        for(int idx =0; idx < size; ++idx) {
            final MessageStatusRecord item = statusEntities.get(idx);
            out.put(item.messageId, item);
        }
        return out;
    }


    /**
     * Builds a concurrent map from uid to user record, with later duplicates replacing earlier
     * ones; like indexByMessageId it needs a non-null list.
     */
    public static ConcurrentHashMap<Long, UserInfoRecord> indexByUid(List<UserInfoRecord> userRecords) {
        ConcurrentHashMap<Long,  UserInfoRecord> out = new ConcurrentHashMap<>();
        if(userRecords.isEmpty()) {
            return out;
        }

        final int size = userRecords.size();
        for(int idx =0; idx < size; ++idx) {
            final UserInfoRecord item = userRecords.get(idx);
            out.put(item.uid, item);
        }
        return out;
    }

    /**
     * Re-decodes each stored record's originDataString as clz, so the result reflects the raw JSON
     * kept in the record rather than the record's own columns; records whose decode returns null
     * are skipped.
     */
    public static <T extends ChatMessage<?>> List<T> parseMessages(List<ChatMessageRecord> list, Class<T> clz) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int listSize = list.size();
        List<T> ones = new ArrayList<>(listSize);
        for(int idx = 0;idx < listSize; ++idx) {
            final ChatMessageRecord one = list.get(idx);
            final String s = one.originDataString;
            T entity = ChatMessage.fromJson(s, clz);
            if (entity != null) {
              ones.add(entity);
            }
        }

        return ones;
    }

    /**
     * Same decoding as parseMessages but starting from raw JSON strings; null results are skipped
     * and order is kept.
     */
    public static <T extends ChatMessage<?>> List<T> parseMessageStrings(List<String> list, Class<T> clz) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int listSize = list.size();
        List<T> ones = new ArrayList<>(listSize);
        for(int idx = 0;idx < listSize; ++idx) {
            final String one = list.get(idx);
            T entity = ChatMessage.fromJson(one, clz);
            if (entity != null) {
              ones.add(entity);
            }
        }

        return ones;
    }

    /**
     * Decodes each JSON element into a ChatMessageRecord and keeps only those accepted by
     * ModelValidator.isValidMessageRecord.
     */
    public static List<ChatMessageRecord> parseRawMessages(List<JsonElement> list) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int entitySize = list.size();
        List<ChatMessageRecord> entities = new ArrayList<>(entitySize);

        for(int idx = 0; idx < entitySize; ++idx) {
            final JsonElement cc = list.get(idx);
            ChatMessageRecord ni = ChatMessageRecord.fromJson(cc);
            final boolean valid = ModelValidator.isValidMessageRecord(ni);
            if(valid) {
                entities.add(ni);
            }
        }
        return entities;
    }

    /**
     * Returns null for a null or empty string instead of handing it to the decoder.
     */
    public static <T extends Conversation<?, ?>> T parseConversation(String cc, Class<T> classz) {

        if(cc == null || cc.isEmpty()) {
            return null;
        }

        return Conversation.fromJson(cc, classz);
    }

    /**
     * Decodes each string as classz and drops entries rejected by
     * ModelValidator.isValidConversation.
     */
    public static <T extends Conversation<?, ?>> List<T> parseConversationStrings(List<String> list, Class<T> classz) {
        if(list == null || list.isEmpty()) {
            return new ArrayList<>();
        }

        final int listSize = list.size();
        List<T> ones = new ArrayList<>(listSize);
        for(int idx = 0;idx < listSize; ++idx) {
            final String one = list.get(idx);

            T item = Conversation.fromJson(one, classz);
            final boolean valid = ModelValidator.isValidConversation(item);
            if(valid) {
                ones.add(item);
            }
        }

        return ones;
    }


    /**
     * Converts each MessageStatus into a record stamped with the same createTime, dropping any
     * that ModelValidator.isValidMessage rejects.
     */
    public static List<MessageStatusRecord> toTimedMessages(List<MessageStatus> dtos, long createTime) {
        if(dtos == null || dtos.isEmpty()) {
            return new ArrayList<>();
        }

        final int entitySize = dtos.size();
        List<MessageStatusRecord> entities = new ArrayList<>(entitySize);
        for(int idx =  0; idx < entitySize; ++idx) {
            final MessageStatus cc = dtos.get(idx);
            MessageStatusRecord ny = MessageStatusRecord.fromNWMsgStatusEntity(cc, createTime);
            final boolean valid = ModelValidator.isValidMessage(ny);
            if(valid) {
                entities.add(ny);
            }
        }
        return entities;
    }

    /**
     * Returns (uids, messageIds): messageIds has one entry per message in list order, duplicates
     * included, while uids holds each sender uid once in first-seen order and skips messages with
     * no userInfo. For messages (m1 by 7), (m2 by 7), (m3 with no user) the result is ([7], [m1,
     * m2, m3]). The list must be non-null.
     */
    public static <T extends ChatMessage<?>> Pair<List<Long>, List<Long>> extractIds(List<T> ones) {
        List<Long> uids = new ArrayList<>();
        List<Long> mids = new ArrayList<>();

        if(ones.isEmpty()) {
            return new Pair<>(uids, mids);
        }

        for(T m : ones) {
            mids.add(m.messageId);
            if(m.userInfo == null) {
                continue;
            }
            // The sender uid is read by decoding the message's userInfo into DefaultUserInfo,
            // whatever concrete user class the message carries.
            DefaultUserInfo I = UserInfo.fromJsonUserInfo(m, DefaultUserInfo.class);
            if(!uids.contains(I.uid)) {
                uids.add(I.uid);
            }
        }

        return new Pair<>(uids, mids);
    }

    /**
     * Builds a locally created outgoing message owned by the current session user, with messageId
     * 0, isLocal true and status 0. Returns null if cls cannot be instantiated reflectively.
     */
    public static <T extends ChatMessage<?>, C extends MessageContent> T buildMessage(
        Class<T> cls,
        C content,
        int contentType,
        int conversationType, long conversationId, long sequenceId) {


        final long currentUid = ImUserSession.getInstance().getCurrentUid();
        final long currentTime = System.currentTimeMillis();

        // The new message takes the latest stored version for this conversation so it orders with
        // existing messages; when the DAO returns 0 the current time is used. Example: latest
        // version 1700 gives versionId 1700, none stored gives versionId equal to currentTime.
        long lastMessageTime = ImRepository.getInstance().dao().getLatestVersion(currentUid, conversationId, conversationType);
        if (lastMessageTime == 0) {
            lastMessageTime = currentTime;
        }

        T message = null;
        try {
          message = (T)cls.newInstance();
          message.contentType = contentType;
          message.conversationType = conversationType;
          message.extra = null;
          message.createTime = currentTime;
          message.messageId = 0;
          message.versionId = lastMessageTime;
          message.isSender = true;
          message.ownerId = ImUserSession.getInstance().getCurrentUid();
          message.sequenceId = sequenceId;
          message.status = 0;
          message.targetId = conversationId;
          message.updateTime = currentTime;
          message.content = content;
          message.userInfo = ImUserSession.getInstance().getCurrentUser();
          message.isLocal = true;
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        }
        return message;
    }


    /**
     * Builds a message whose content carries a user list and an action code. MemberChangeContent
     * receives users and action as its type, and a RealDataMessage content with contentType 35 is
     * also filled by RealDataFiller. If createContent returns null the message is still built by
     * buildBaseMessage (status 2), with null content.
     */
    public static <T extends ChatMessage<?>> T buildMessageWithUsers(
        Class<T> cls,
        String content,
        List<UserInfo> users,
        int contentType,
        int conversationType,
        int action,
        long conversationId, long sequenceId
        ) {

      MessageContent message_content = createContent(contentType);

      if(message_content!=null){
        message_content.content = content;
         if(message_content instanceof MemberChangeContent) {
           ((MemberChangeContent) message_content).users = users;
           ((MemberChangeContent) message_content).type = action;
         }

        if(message_content instanceof RealDataMessage){
          if(contentType == 35){
            RealDataFiller.fillUserListContent(((RealDataMessage)message_content),
                content,
                users,
                action
            );
          }
        }
      }
      return MessageUtils.buildBaseMessage(cls, message_content, contentType, conversationType, conversationId, sequenceId);

    }

    /**
     * 根据会话ID、会话类型主动装载会话信息
     * @param cc 会话类型
     * @param conversationId 会话ID
     * @param conversationType 会话类型
     * @param <T> 会话
     * @param <C> 消息
     * @return 会话
     */
    @SuppressWarnings("unchecked")
    public static <T extends Conversation<?, ?>, C extends ChatMessage> T loadLastConversation(Class<T> cc, long conversationId, int conversationType) {
        // Reads the stored conversation for the current user, resets the last-message content,
        // sender, id, recall flag and unread count, writes the result back through
        // updateConversation and returns it. Returns null when no record is stored or when any
        // step throws, including a decode that yields null; the error is logged under the
        // "NWIMSDK" tag.
        final long currentUid = ImUserSession.getInstance().getCurrentUid();
        T con = null;

        try {

            ConversationRecord entity = ImRepository.getInstance().dao()
                .getConversation(currentUid, conversationId, conversationType);

            if(entity != null) {
                con = MessageUtils.parseConversation(entity.originDataString, cc);
                // content 恢复缺省值，才是真正意义的空
                if(con.lasMsgContent != null) {
                    // The content becomes a fresh instance of the same runtime class rather than
                    // null, so readers keep the concrete type; this reflective call can throw,
                    // which the catch below absorbs.
                    con.lasMsgContent = (MessageContent) con.lasMsgContent.getClass().newInstance();
                }

                con.lastMsgNickName = null;
                con.lastMsgSenderId = 0;

                con.lastMsgId = 0;
                con.unreadCount = 0;
                con.lastMsgRecalled = false;

                // The record is rebuilt from the modified model and written back, so later reads
                // see the reset summary.
                ConversationRecord toUpdate = ConversationRecord.fromConversationItem(con);
                ImRepository.getInstance().dao().updateConversation(toUpdate);
                return con;
            }

        } catch (Exception e) {

            IKLog.error("NWIMSDK", e.toString());

            e.printStackTrace();

        }

        return null;
    }


    /**
     * 根据会话ID、会话类型主动装载会话信息(消息列表的为空时,主动装载删除其他终端消息时,会话信息,可能需要)
     * @param cc 会话类型
     * @param conversationId 会话ID
     * @param conversationType 会话类型
     * @param <T> 会话
     * @param <C> 消息
     * @return 会话
     */
    @SuppressWarnings("unchecked")
    public static <T extends Conversation<?, ?>, C extends ChatMessage> T loadConversation(Class<T> cc, long min_versionId, long conversationId, int conversationType) {
        // Rebuilds a conversation summary from the stored messages at min_versionId. With no
        // messages it defers to loadLastConversation, which resets and persists the summary;
        // otherwise it fills the summary from the first returned record and returns it without
        // writing it back. Returns null when no conversation record is stored.
        final long currentUid = ImUserSession.getInstance().getCurrentUid();
        T con = null;

        // 根据版本号获取消息
        List<ChatMessageRecord> messageRecords = ImRepository.getInstance().dao()
                .getMessagesOf(min_versionId);

        if(messageRecords.isEmpty() || messageRecords.size() <= 0) {
            ///如果消息列表的为空(主动装载删除其他终端消息时会话信息,可能需要)
            con = loadLastConversation(cc, conversationId, conversationType);
        } else{
            ConversationRecord entity = ImRepository.getInstance().dao()
                    .getConversation(currentUid, conversationId, conversationType);
            if(entity != null) {

                // Only the first record returned by getMessagesOf is used, so which message
                // becomes the summary depends on the DAO's ordering.
                ChatMessageRecord messageRecord = messageRecords.get(0);

                // 根据消息id,查询对应的消息状态
                MessageStatusRecord lastMsgStatusEntity = ImRepository.getInstance().dao()
                        .getFriend(messageRecord.messageId);

                /// 最后一条消息
                ChatMessage<?> lastChatMessage = ChatMessage.fromJson(messageRecord.originDataString,ChatMessage.class);

                con = MessageUtils.parseConversation(entity.originDataString, cc);

                // Resets delete status and unread count, then copies id, content type and content
                // from that message; any status row found for its messageId, whatever its
                // contents, sets lastMsgRecalled.
                con.delStatus = 0;
                con.unreadCount = 0;
                con.lastMsgId = lastChatMessage.messageId;
                con.lastMsgContentType = lastChatMessage.contentType;
                con.lasMsgContent = lastChatMessage.content;
                //获取消息状态
                con.lastMsgRecalled = lastMsgStatusEntity !=null;

                // 根据用户id,查询对应的用户信息
                UserInfoRecord lastUserInfoEntity = ImRepository.getInstance().dao()
                        .getUser(lastChatMessage.ownerId);
                // Sender id and nickname are set only when a user record exists for the message
                // owner; otherwise the values decoded from the stored conversation remain.
                if (lastUserInfoEntity !=null) {
                    con.lastMsgSenderId = lastUserInfoEntity.uid;
                    con.lastMsgNickName = lastUserInfoEntity.nick;
                }
                con.isLastMsgLocal = lastChatMessage.isLocal;
                con.lastMsgStatus = lastChatMessage.status;
            }
        }
        return con;
    }

    /**
     * 组装会话信息
     * @param cc 会话
     * @param cm 消息
     * @param sender 发送者信息
     * @param <T> 会话
     * @param <C> 消息
     * @return 会话
     */
    @SuppressWarnings("unchecked")
    public static <T extends Conversation<?, ?>, C extends ChatMessage> T buildConversation(Class<T> cc, C cm, UserInfoDto sender, UserInfoDto userInfoDto) {
        // Produces the conversation summary after message cm is sent: a stored conversation is
        // decoded and updated, otherwise a new instance of cc is created with name and portrait
        // from userInfoDto. Both branches mark the last message as local with status 2, the status
        // buildBaseMessage gives new messages, and set lastMsgRecalled from a non-zero
        // recallStatus. Nothing is persisted here.
        final long currentUid = ImUserSession.getInstance().getCurrentUid();
        T con = null;

        try {
            ConversationRecord entity = ImRepository.getInstance().dao()
                .getConversation(currentUid, cm.targetId, cm.conversationType);

            // 更新会话信息
            if(entity != null) {
                con = MessageUtils.parseConversation(entity.originDataString, cc);

                // The version comes from getVersionId(currentUid, 0), falling back to the current
                // time when the DAO returns 0.
                long v = ImRepository.getInstance().dao().getVersionId(currentUid, 0);
                if (v == 0) {
                  long systemCurrentTime = System.currentTimeMillis();
                  v =  systemCurrentTime;
                }
                con.versionId = v;
                con.updateTime = System.currentTimeMillis();
                con.delStatus = 0;
                con.unreadCount = 0;
                con.lastMsgId = cm.messageId;
                con.lastMsgContentType = cm.contentType;
                con.lasMsgContent = cm.content;
                // A null sender raises NullPointerException here, which the catch below absorbs,
                // so the partly filled conversation is returned.
                con.lastMsgSenderId = sender.uid;
                con.lastMsgNickName = sender.nick;
                con.isLastMsgLocal = true;
                con.lastMsgStatus = 2;
                con.lastMsgRecalled = cm.recallStatus != 0;
            }
            // 创建会话信息
            else {
                /// 根绝会话类型创建不同会话
                con = cc.newInstance();
                con.targetId = cm.targetId;
                con.conversationType = cm.conversationType;
                con.updateTime = System.currentTimeMillis();
                con.delStatus = 0;
                con.unreadCount = 0;
                con.lastMsgId = cm.messageId;
                con.lastMsgContentType = cm.contentType;
                con.lasMsgContent = cm.content;
                con.lastMsgSenderId = sender.uid;
                con.lastMsgNickName = sender.nick;
                con.isLastMsgLocal =  true;
                con.lastMsgStatus = 2;
                con.lastMsgRecalled = cm.recallStatus != 0;

                long v = ImRepository.getInstance().dao().getVersionId(currentUid, 0);
                if (v == 0) {
                  long systemCurrentTime = System.currentTimeMillis();
                  v =  systemCurrentTime;
                }
                con.versionId = v;

                // userInfoDto may be null, leaving name and portrait null; a new conversation
                // always starts with topSign 0.
                con.conversationName =  userInfoDto!=null?userInfoDto.nick:null;
                con.conversationPortrait=userInfoDto!=null?userInfoDto.portrait:null;
                con.topSign=0;
            }

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }

        return con;
    }

    /**
     * Builds an image-style message whose content string is the media URL. ImageContent also gets
     * extend, width and height, and a RealDataMessage content with contentType 2 is filled by
     * RealDataFiller before buildBaseMessage completes the message.
     */
    public static <T extends ChatMessage<?>> T buildMediaMessage(
        Class<T> cls,
        String mediaUrl,
        String extend,
        int width,
        int height,
        int contentType, int conversationType, long conversationId, long sequenceId) {
        MessageContent message_content = createContent(contentType);

        if(message_content!=null){
            message_content.content = mediaUrl;
            if(message_content instanceof ImageContent) {
                ((ImageContent) message_content).extend = extend;
                ((ImageContent) message_content).width = width;
                ((ImageContent) message_content).height = height;
            }

            if(message_content instanceof RealDataMessage){
                if(contentType == 2){
                    RealDataFiller.fillImageContent(((RealDataMessage)message_content),
                            mediaUrl,
                            width,
                            height,
                            extend
                    );
                }
            }
        }
        return MessageUtils.buildBaseMessage(cls, message_content, contentType, conversationType, conversationId, sequenceId);

    }

    /**
     * Shared last step for the build* helpers: sets the same fields as buildMessage except that
     * status is 2. The versionId follows the same rule, latest stored version for the conversation
     * or the current time when the DAO returns 0. Returns null when cls cannot be instantiated.
     */
    public static <T extends ChatMessage<?>, C extends MessageContent> T buildBaseMessage(
        Class<T> cls,
        C content,
        int contentType,
        int conversationType, long conversationId, long sequenceId) {


        final long currentUid = ImUserSession.getInstance().getCurrentUid();
        final long currentTime = System.currentTimeMillis();

        long lastMessageTime = ImRepository.getInstance().dao().getLatestVersion(currentUid, conversationId, conversationType);
        if (lastMessageTime == 0) {
          lastMessageTime = currentTime;
        }

        T message = null;
        try {
          message = (T)cls.newInstance();
          message.contentType = contentType;
          message.conversationType = conversationType;
          message.extra = null;
          message.createTime = currentTime;
          message.messageId = 0;
          message.versionId = lastMessageTime;
          message.isSender = true;
          message.ownerId = ImUserSession.getInstance().getCurrentUid();
          message.sequenceId = sequenceId;
          message.status = 2;
          message.targetId = conversationId;
          message.updateTime = currentTime;
          message.content = content;
          message.isLocal = true;
          message.userInfo = ImUserSession.getInstance().getCurrentUser();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        }

        return message;
    }

    /**
     * Text message: the text becomes the content string, and a RealDataMessage content with
     * contentType 1 is also filled by RealDataFiller.
     */
    public static <T extends ChatMessage<?>> T buildTextMessage(
        Class<T> cls,
        String text,
        int contentType, int conversationType, long conversationId, long sequenceId) {
        MessageContent message_content = createContent(contentType);

        if(message_content!=null){
              message_content.content = text;
        }
      // instanceof is false for null, so a null content skips this block even though it sits
      // outside the null check.
      if(message_content instanceof RealDataMessage){
        if(contentType == 1){
          RealDataFiller.fillTextContent(((RealDataMessage)message_content),
              text
          );
        }
      }
        return MessageUtils.buildBaseMessage(cls, message_content, contentType, conversationType, conversationId, sequenceId);

    }

    /**
     * Voice message: the URL becomes the content string, VideoContent gets duration and extend,
     * and a RealDataMessage content with contentType 3 goes through
     * RealDataFiller.fillAudioContent.
     */
    public static <T extends ChatMessage<?>> T buildVoiceMessage(
        Class<T> cls,
        String voiceUrl,
        double duration,
        String extend, int contentType, int conversationType, long conversationId, long sequenceId) {
        MessageContent message_content = createContent(contentType);

        if(message_content!=null){
            message_content.content = voiceUrl;
            if(message_content instanceof VideoContent) {
                ((VideoContent) message_content).duration = duration;
                ((VideoContent) message_content).extend = extend;
            }
            if(message_content instanceof RealDataMessage){
                if(contentType == 3){
                    RealDataFiller.fillAudioContent(((RealDataMessage)message_content),
                            voiceUrl,
                            duration,
                            extend
                    );
                }
            }
        }
        return MessageUtils.buildBaseMessage(cls, message_content, contentType, conversationType, conversationId, sequenceId);

    }

    /**
     * Decodes the "data" object of the wrapper's JSON body as cm. Returns null, after logging,
     * when the body is not JSON or when "data" is missing (optJSONObject gives null, so toString
     * throws); otherwise it returns whatever ChatMessage.fromJson produces.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ChatMessage<?>> T parseResponseData(ResponseWrapper<T> wrapper, Class<T> cm) {
        T out = null;
        String wp = wrapper.getBody();

        try {
            final JSONObject json = new JSONObject(wp);
            JSONObject data = json.optJSONObject("data");
            out = ChatMessage.fromJson(data.toString(), cm);
        } catch (Exception e) {
            e.printStackTrace();
            IKLog.error("NWIMSDK", e.getMessage());
        }

        return out;
    }

    /**
     * True only when target_id and conversation_type both match; missing keys read as 0 through
     * optLong and optInt. Example: {"target_id":42,"conversation_type":1} against (42, 1) gives
     * true. Null data gives false.
     */
    public static boolean isSameConversation(long conversationId, int conversationType, JSONObject data) {
        if(data != null) {
           long id = data.optLong("target_id");
           int type = data.optInt("conversation_type");
           return  conversationId == id &&  conversationType == type;
        }
        return false;
    }


    /**
     * Updates each message in place and returns the same list. When a message has userInfo and
     * infoMap holds its uid, userInfo is replaced by decoding that record's originDataString into
     * the message's current userInfo class. When statusMap holds its messageId, recallStatus is
     * copied and recallTime takes the status record's createTime. A null or empty map skips its
     * step.
     */
    public static <T extends ChatMessage<?>> List<T> fillUserAndRecall(ConcurrentHashMap<Long, UserInfoRecord> infoMap, ConcurrentHashMap<Long, MessageStatusRecord> statusMap,  List<T> messages) {

        for(ChatMessage<?> m : messages) {

            if(m.userInfo != null && infoMap != null && !infoMap.isEmpty()) {
              DefaultUserInfo um = UserInfo.fromJsonUserInfo(m, DefaultUserInfo.class);
              UserInfoRecord ue = infoMap.get(um.uid);
              final boolean valid = ue!= null && um.uid == ue.uid;
              if(valid) {
                m.userInfo = UserInfo.fromJsonToObj(ue.originDataString, m.userInfo.getClass());
              }
            }


            if(statusMap != null && !statusMap.isEmpty()) {
                 MessageStatusRecord se = statusMap.get(m.messageId);
                 if(se != null) {
                     m.recallStatus = se.recallStatus;
                     m.recallTime =  se.createTime;
                 }
            }
        }

        return messages;
    }

    /**
     * Returns (minimum versionId among conversations with topSign 1, minimum among those with
     * topSign 0); other topSign values are ignored and a group with no members falls back to
     * def_top or def_down. Example: (top 1, v 50), (top 0, v 20), (top 0, v 10) gives (50, 10);
     * with only topSign 1 entries it gives (50, def_down). An empty list returns both defaults.
     */
    public static <T extends Conversation<?, ?>> Pair<Long, Long> minVersionIds(List<T> all, long def_top, long def_down) {
        if(all.isEmpty()) {
            return new Pair<>(def_top, def_down);
        }

        long top_min = Long.MAX_VALUE;
        long normal_min = Long.MAX_VALUE;

        for(T ele : all) {
            final int top = ele.topSign;
            //@MARK no top
            if(top == 0) {

                if(isLessThan(ele.versionId, normal_min)) {
                    normal_min = ele.versionId;
                }
            }else if(top == 1) {

                if(isLessThan(ele.versionId, top_min)) {
                    top_min = ele.versionId;
                }
            }
        }


        // A value still at Long.MAX_VALUE means no element of that group was seen, so the default
        // is substituted.
        top_min = top_min == Long.MAX_VALUE ? def_top: top_min;
        normal_min = normal_min == Long.MAX_VALUE ? def_down: normal_min;

        return new Pair<>(top_min, normal_min);
    }

    /**
     * Strict comparison, so an equal versionId never replaces the current minimum.
     */
    public static boolean isLessThan(long l, long s) {
        return l < s;
    }

    /**
     * Sorts in place by ascending createTime; Collections.sort is stable, so equal times keep
     * their order.
     */
    public static <T extends ChatMessage<?>> void sortByCreateTime(List<T> list) {
        Collections.sort(list, (o1, o2) -> compareByCreateTime(o1, o2));
    }

    /**
     * Sorts the message records in place by ascending createTime, keeping the order of equal
     * times.
     */
    public static void sortConversationsByCreateTime(List<ChatMessageRecord> conversations) {
      Collections.sort(conversations, (first, second) -> compareRecordsByCreateTime(first, second));
    }


    /**
     * Returns 1, -1 or 0 from the sign of o1.createTime minus o2.createTime; for example 200
     * against 150 gives 1.
     */
    public static int compareByCreateTime(ChatMessage o1, ChatMessage o2) {
        long comp = (o1.createTime - o2.createTime);
        if (comp > 0L) {
            return 1;
        }
        if (comp < 0L) {
            return -1;
        }
        return 0;
    }

  /**
   * Same ordering as compareByCreateTime, applied to stored records.
   */
  public static int compareRecordsByCreateTime(ChatMessageRecord o1, ChatMessageRecord o2) {
    long comp = (o1.createTime - o2.createTime);
    if (comp > 0L) {
      return 1;
    }
    if (comp < 0L) {
      return -1;
    }
    return 0;
  }
}
