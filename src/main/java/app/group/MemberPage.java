/*
 * Holds one page of group members as parsed by Gson: each member pairs a caller-typed user record
 * with an int identity, and page_info carries the cursor, total and has-more flag used for paging.
 */
package app.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.im.model.ExtraWrapper;

/**
 * 群成员
 */
public class MemberPage <E, U> extends ExtraWrapper<E> {

    public List<Member<U>> members;

    public PageInfo page_info;

    public static class Member <U> {

        @SerializedName("user_info")
        public U userInfo;

        @SerializedName("identity")
        public int identity;
    }

    public static class PageInfo {

        public String next_cursor;

        public int total;

        public boolean has_more;

    }

}
