/*
 * Integration tests that boot the whole application and check the mail message service against a
 * local GreenMail SMTP server. Each test starts with no stored mail server configuration and
 * configures one pointing either at GreenMail's port or at a port expected to have no server. It
 * then sends mail and inspects what GreenMail received. Console output is captured to check the
 * log line written when the configuration is updated, and the security context is set by hand
 * where the current user matters.
 */
package com.selverix.model.message.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.andorj.common.core.exception.UnexpectedStateException;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selverix.BackEndApplication;
import com.selverix.model.message.api.MailMessageService;
import com.selverix.model.message.dto.MailServerDto;
import com.selverix.model.message.jpa.entity.MailServer;
import com.selverix.model.message.repository.MailServerRepository;
import com.selverix.security.management.data.UserDetails;
import com.selverix.security.management.repository.UserDetailsRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest(classes = BackEndApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class MailMessageServiceImplTest {

	private static final int PORT = 3025;
	private static final String SENDER = "admin@example.org";

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(new ServerSetup(PORT, "127.0.0.1", "smtp"));

	@Autowired
	private MailMessageService mailService;

	@Autowired
	private MailServerRepository mailServerRepo;

	@Autowired
	private UserDetailsRepository userRepo;

	/**
	 * Only the mail server table is emptied here; the user table is not cleared.
	 */
	@BeforeEach
	void clearConfiguration() {
		mailServerRepo.deleteAll();
	}

	/**
	 * Minimal settings: host and port, the shared sender, and no login; SSL and authentication
	 * stay off by default.
	 */
	private static MailServerDto server(int port) {
		MailServerDto server = new MailServerDto();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setSender(SENDER);
		return server;
	}

	@Test
	void configureSendsTestMailToSenderThenSaves() throws Exception {
		// With no server expected on 3999, sending the test mail must fail with this message
		// prefix and leave the service unconfigured.
		UnexpectedStateException ex = assertThrows(UnexpectedStateException.class,
				() -> mailService.configureMailService(server(3999)));
		assertTrue(ex.getMessage().startsWith("Failed to send the test mail: "), ex.getMessage());
		assertFalse(mailService.isMailServerConfigured());

		mailService.configureMailService(server(PORT));
		// The test mail goes to the sender address itself, with the same text as subject and body,
		// and the configuration is stored only after it succeeds.
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(SENDER, received[0].getAllRecipients()[0].toString());
		assertEquals("Selverix test mail", received[0].getSubject());
		assertEquals("Selverix test mail", GreenMailUtil.getBody(received[0]));
		assertEquals(PORT, mailService.getMailServerConfiguration().getPort());
	}

	@Test
	void keepsOneConfigurationOnly(CapturedOutput output) {
		assertFalse(mailService.isMailServerConfigured());
		assertNull(mailService.getMailServerConfiguration());

		// Without login, the anonymous user is no user
		SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("key",
				"anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
		// The expected log line names the user as null, the value
		// AuthTools.currentUsernameNullSafe gives for an anonymous token.
		mailService.updateServerConfiguration(server(25).toMailServer());
		// Cleared so no authentication carries over into later calls on the same thread.
		SecurityContextHolder.clearContext();
		assertTrue(output.getOut().contains("null updated the mail server"), output.getOut());
		MailServer later = server(2525).toMailServer();
		// A different id still must not create a second record: one row is expected, holding the
		// later port.
		later.setId(7);
		mailService.updateServerConfiguration(later);
		assertEquals(1, mailServerRepo.count());
		assertEquals(2525, mailService.getMailServerConfiguration().getPort());
	}

	@Test
	void publishesTextAndHtmlToValidReceivers() throws Exception {
		// With no configuration nothing is sent, so the 500 ms wait for one mail is expected to
		// time out.
		mailService.publishMessage(List.of("a@example.org"), "Unsent", "none", false);
		assertFalse(greenMail.waitForIncomingEmail(500, 1));

		mailService.updateServerConfiguration(server(PORT).toMailServer());
		// The empty and the malformed addresses are expected to be dropped, so one mail goes to
		// the two valid receivers.
		mailService.publishMessage(Arrays.asList("a@example.org", "", "bad@@example.org", "b@example.org"),
				"Text", "plain body", false);
		// GreenMail counts a mail to two receivers as one wait, and as two received messages
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		mailService.publishMessage(List.of("c@example.org"), "Html", "<b>hi</b>", true);
		// The count is cumulative: the two copies of the text mail plus the HTML mail make 3.
		assertTrue(greenMail.waitForIncomingEmail(10000, 3));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(3, received.length);
		// received[0] and received[1] are the copies of the text mail; received[2] is the HTML
		// mail.
		assertEquals("[a@example.org, b@example.org]", Arrays.toString(received[0].getAllRecipients()));
		assertEquals("Text", received[0].getSubject());
		assertEquals("plain body", GreenMailUtil.getBody(received[0]));
		assertEquals("Html", received[2].getSubject());
		// Passing true for the HTML flag is expected to give a text/html content type.
		assertTrue(received[2].getContentType().startsWith("text/html"));
		assertEquals("<b>hi</b>", GreenMailUtil.getBody(received[2]));
	}

	@Test
	void publishesAttachmentsThenDeletesThem(@TempDir File dir) throws Exception {
		File first = new File(dir, "first.txt");
		File second = new File(dir, "second.txt");
		Files.writeString(first.toPath(), "one");
		Files.writeString(second.toPath(), "two");
		mailService.updateServerConfiguration(server(PORT).toMailServer());

		// With no display names given, the attachment keeps its file name.
		mailService.publishMessage(List.of("a@example.org"), "Files", "see files", false, List.of(first));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		mailService.publishMessage(List.of("a@example.org"), "Renamed", "see files", true,
				List.of(second), List.of("报告.txt"));
		assertTrue(greenMail.waitForIncomingEmail(10000, 2));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertAttachment(received[0], "first.txt", "one");
		assertAttachment(received[1], "报告.txt", "two");
		// Deletion may finish after delivery, so this polls at most 100 times 50 ms, five seconds
		// in all, before asserting.
		for (int i = 0; i < 100 && (first.exists() || second.exists()); i++) {
			Thread.sleep(50);
		}
		assertFalse(first.exists());
		assertFalse(second.exists());
	}

	/**
	 * A mail with an attachment is a two-part multipart: the body text first, then the attachment
	 * with its name and content.
	 */
	private static void assertAttachment(MimeMessage message, String name, String content) throws Exception {
		MimeMultipart parts = (MimeMultipart) message.getContent();
		assertEquals(2, parts.getCount());
		assertEquals("see files", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals(name, MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
		assertEquals(content, GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	void findsEmailAddressesOfKnownUsers() {
		// bob has no address and nobody is unknown, so only alice's address is expected in the
		// set.
		userRepo.saveAll(List.of(new UserDetails("alice", "alice@example.org"), new UserDetails("bob", null)));
		assertEquals(Set.of("alice@example.org"),
				mailService.getEmailFromUsernames(List.of("alice", "bob", "nobody")));
	}

	@Test
	void authenticatesWithEncryptedPassword() throws Exception {
		// Sets the key that DigestUtils.decryptIfIsEncrypted reads; the encryptor below uses the
		// same key to build the ENC(...) password.
		System.setProperty("jasypt.encryptor.password", "test-key");
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword("test-key");
		// GreenMail gets a user with login admin and password secret for the sender's mailbox, so
		// the decrypted password has to match it.
		greenMail.setUser(SENDER, "admin", "secret");
		MailServerDto server = server(PORT);
		server.setNeedAuth(true);
		server.setUsername("admin");
		server.setPassword("ENC(" + encryptor.encrypt("secret") + ")");
		mailService.updateServerConfiguration(server.toMailServer());

		mailService.publishMessage(List.of("a@example.org"), "Auth", "body", false);
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		// The From address is expected to be the configured sender, not the login name.
		assertEquals(SENDER, greenMail.getReceivedMessages()[0].getFrom()[0].toString());
	}
}
