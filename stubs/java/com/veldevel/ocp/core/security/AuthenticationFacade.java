// Stand-in for the platform's sign-in: not rebuilt. It names the one user of this stand-in, or
// the user a pool thread was set to act as through AuthUtils.
package com.veldevel.ocp.core.security;

import com.veldevel.ocp.service.util.AuthUtils;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationFacade {

    public String currentUserName() {
        return AuthUtils.currentUser();
    }
}
