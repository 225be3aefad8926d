/*
 * listeners is an interface constant, so every implementer shares one list.
 */
package app.user;

import java.util.ArrayList;
import java.util.List;

public interface UserListeners<T> {
    List<UserDataCallback> listeners = new ArrayList<>();

    void notifyListeners();

    void addListener(T listener);
}
