/*
 * Binds both type parameters of MemberPage to raw Map and declares nothing else.
 */
package app.imchat.result;

import java.util.Map;

import app.group.MemberPage;

public class MapMapToken extends MemberPage<Map,Map> {
}
