package com.andorj.security.common.util;

import com.selverix.security.management.api.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the program's UserService bean to code that is not a bean's field.
 */
@Component
public class UserServiceGetter {

	/**
	 * Static, and set only when Spring builds this bean; getUserService returns null until then.
	 */
	private static UserService userService;

	@Autowired
	public UserServiceGetter(UserService userService) {
		UserServiceGetter.userService = userService;
	}

	public static UserService getUserService() {
		return userService;
	}
}
