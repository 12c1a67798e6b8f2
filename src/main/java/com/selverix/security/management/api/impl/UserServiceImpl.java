/*
 * Looks users up through the Spring Data repository by username, the primary key of UserDetails.
 */
package com.selverix.security.management.api.impl;

import com.selverix.security.management.api.UserService;
import com.selverix.security.management.data.UserDetails;
import com.selverix.security.management.repository.UserDetailsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserServiceImpl implements UserService {

	@Autowired
	private UserDetailsRepository userRepo;

	@Override
	public UserDetails getUserDetails(String username) {
		// An unknown username yields null rather than an exception.
		return userRepo.findById(username).orElse(null);
	}
}
