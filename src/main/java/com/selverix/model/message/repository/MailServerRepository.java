/*
 * Spring Data CRUD access to MailServer records, keyed by their Integer id.
 */
package com.selverix.model.message.repository;

import com.selverix.model.message.jpa.entity.MailServer;

import org.springframework.data.repository.CrudRepository;

public interface MailServerRepository extends CrudRepository<MailServer, Integer> {
}
