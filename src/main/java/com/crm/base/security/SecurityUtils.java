/*
 * Stand-in for the sign-in service, which is not rebuilt here: the signed-in user is the
 * X-User-Id header of the current request, or null without one or outside a request.
 */
package com.crm.base.security;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static String getUserId() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return attributes.getRequest().getHeader("X-User-Id");
        }
        return null;
    }
}
