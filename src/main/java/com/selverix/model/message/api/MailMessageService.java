/*
 * Declares the mail contract: test and keep one SMTP server configuration, send plain or HTML mail
 * to address lists with optional attachments and attachment names, and turn usernames into email
 * addresses.
 */
package com.selverix.model.message.api;

import com.selverix.model.message.dto.MailServerDto;
import com.selverix.model.message.jpa.entity.MailServer;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface MailMessageService {

	boolean isMailServerConfigured();
	void configureMailService(MailServerDto mailServer);
	void updateServerConfiguration(MailServer configuration);
	MailServerDto getMailServerConfiguration();
	
	void publishMessage(List<String> receivers, String subject, String content, boolean isHtml);
	void publishMessage(List<String> receivers, String subject, String content, boolean isHtml,List<File> files);
	void publishMessage(List<String> receivers, String subject, String content, boolean isHtml,List<File> files,List<String> fileNames);
	Set<String> getEmailFromUsernames(Collection<String> usernames);
}
