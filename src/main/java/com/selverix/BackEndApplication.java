/*
 * Spring Boot entry point that starts the application and registers the mail message service bean.
 */
package com.selverix;

import com.selverix.model.message.api.MailMessageService;
import com.selverix.model.message.api.impl.MailMessageServiceImpl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Scanning both package trees lets beans under com.andorj, such as MessageServiceImpl, be picked
 * up too.
 */
@SpringBootApplication(scanBasePackages = {"com.selverix", "com.andorj"})
public class BackEndApplication {

	public static void main(String[] args) {
		SpringApplication.run(BackEndApplication.class, args);
	}

	@Bean
	public MailMessageService mailMessageService() {
		return new MailMessageServiceImpl();
	}
}
