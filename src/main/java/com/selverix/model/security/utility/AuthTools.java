package com.selverix.model.security.utility;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AuthTools {

	private AuthTools() {
	}

	/**
	 * @return the name of the authenticated user, or null when nobody is authenticated
	 */
	public static String currentUsernameNullSafe() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Spring Security reports anonymous tokens as authenticated, so the instanceof check is
		// what excludes them.
		return auth == null || auth instanceof AnonymousAuthenticationToken || !auth.isAuthenticated() ? null
				: auth.getName();
	}
}
