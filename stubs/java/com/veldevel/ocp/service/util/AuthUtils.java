// Stand-in for the platform's sign-in on pool threads: not rebuilt. It records the user a thread
// acts as; threads that were not set act as the stand-in's one user, admin.
package com.veldevel.ocp.service.util;

public final class AuthUtils {

    private static final ThreadLocal<String> USER = ThreadLocal.withInitial(() -> "admin");

    private AuthUtils() {}

    public static void asUser(String userName) {
        USER.set(userName);
    }

    public static String currentUser() {
        return USER.get();
    }
}
