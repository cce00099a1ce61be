/*
 * Holds the current user in a thread-bound slot so code running on that thread can read the user
 * ID, name, avatar and tokens without passing them along. setUser stores the UserDTO, each getter
 * reads one field, and removeUser clears the slot. Whoever sets a user must call removeUser when
 * done, because a reused thread otherwise still holds the previous user.
 */
package com.ixvetro.common.utils;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.ixvetro.common.domain.UserDTO;

import java.util.Optional;

public final class UserContext {

    /**
     * TransmittableThreadLocal also passes the value to child threads, and to pooled tasks run
     * through its wrappers.
     */
    private static final ThreadLocal<UserDTO> USER_THREAD_LOCAL = new TransmittableThreadLocal<>();

    public static void setUser(UserDTO user) {
        USER_THREAD_LOCAL.set(user);
    }

    /**
     * Like the other getters, this returns null when no user is set, as on the paths the auth
     * interceptor leaves open.
     */
    public static Long getUserId() {
        UserDTO userInfoDTO = USER_THREAD_LOCAL.get();
        return Optional.ofNullable(userInfoDTO).map(UserDTO::getUserId).orElse(null);
    }

    public static String getUsername() {
        UserDTO userInfoDTO = USER_THREAD_LOCAL.get();
        return Optional.ofNullable(userInfoDTO).map(UserDTO::getUsername).orElse(null);
    }

    public static String getAvatar() {
        UserDTO userInfoDTO = USER_THREAD_LOCAL.get();
        return Optional.ofNullable(userInfoDTO).map(UserDTO::getAvatar).orElse(null);
    }

    public static String getAccessToken() {
        UserDTO userInfoDTO = USER_THREAD_LOCAL.get();
        return Optional.ofNullable(userInfoDTO).map(UserDTO::getAccessToken).orElse(null);
    }

    public static String getRefreshToken() {
        UserDTO userInfoDTO = USER_THREAD_LOCAL.get();
        return Optional.ofNullable(userInfoDTO).map(UserDTO::getRefreshToken).orElse(null);
    }

    public static void removeUser() {
        USER_THREAD_LOCAL.remove();
    }

}
