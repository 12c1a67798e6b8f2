/*
 * Fetches the stored details of a user by username.
 */
package com.selverix.security.management.api;

import com.selverix.security.management.data.UserDetails;

public interface UserService {

	UserDetails getUserDetails(String username);
}
