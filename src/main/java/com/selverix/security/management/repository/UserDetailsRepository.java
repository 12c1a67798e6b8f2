/*
 * Spring Data CRUD access to UserDetails records, keyed by username.
 */
package com.selverix.security.management.repository;

import com.selverix.security.management.data.UserDetails;

import org.springframework.data.repository.CrudRepository;

public interface UserDetailsRepository extends CrudRepository<UserDetails, String> {
}
