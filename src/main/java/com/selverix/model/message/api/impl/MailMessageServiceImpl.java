/*
 * Sends SMTP mail through JavaMail using one server configuration stored under a fixed id.
 * configureMailService builds a session and sends a test mail from the sender to itself, and
 * stores the configuration only if that send succeeds. Each publishMessage variant returns at once
 * when nothing is stored. Otherwise it queues a task on a four-thread daemon pool that reloads the
 * configuration, builds a fresh session, parses receivers, assembles the message and sends it. A
 * transport listener resends to valid unsent addresses, and the attachment variant deletes the
 * given files once sending ends. getEmailFromUsernames looks up each user's address through the
 * user service.
 */
package com.selverix.model.message.api.impl;

import com.andorj.common.core.exception.UnexpectedStateException;
import com.andorj.model.common.api.MessageService;
import com.andorj.model.common.utility.DigestUtils;
import com.andorj.security.common.util.UserServiceGetter;
import com.selverix.model.message.api.MailMessageService;
import com.selverix.model.message.dto.MailServerDto;
import com.selverix.model.message.jpa.entity.MailServer;
import com.selverix.model.message.repository.MailServerRepository;
import com.selverix.model.security.utility.AuthTools;
import com.selverix.security.management.api.UserService;
import com.selverix.security.management.data.UserDetails;
import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.TransportAdapter;
import javax.mail.event.TransportEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MailMessageServiceImpl implements MailMessageService {
	private static final Logger logger = LoggerFactory.getLogger(MailMessageServiceImpl.class);
	
	/**
	 * Every save forces this id, so a new configuration overwrites the old row and count() > 0
	 * means a server is configured.
	 */
	private static final int CONFIG_ID = 1;
	
	@Autowired
	private MessageService msgService;
	
	@Autowired
	private MailServerRepository mailServerRepo;
	
	@PostConstruct
	public void init() {
		// JVM-wide JavaMail switch that keeps long header parameters, such as encoded attachment
		// file names, whole instead of splitting them into RFC 2231 continuation segments.
		System.setProperty("mail.mime.splitlongparameters", "false");
	}
	
	/**
	 * Callers never wait on SMTP; at most four sends run at once, threads are named
	 * publish-mail-0, publish-mail-1 and so on, and being daemons they do not keep the JVM alive.
	 */
	private ExecutorService messagePublisher = Executors.newFixedThreadPool(4, new ThreadFactory() {
		AtomicInteger num = new AtomicInteger(0);
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("publish-mail-" + num.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	});
	@PreDestroy
	private void destroy() {
		// shutdownNow interrupts running send tasks and discards queued ones.
		messagePublisher.shutdownNow();
	}

	@Override
	public boolean isMailServerConfigured() {
		return mailServerRepo.count() > 0;
	}

	@Override
	public void configureMailService(MailServerDto mailServer) {
		MailServer configuration = mailServer.toMailServer();
		// With no username the sender address becomes the login name, so the stored configuration
		// carries it too.
		if (configuration.getUsername() == null 
				&& configuration.getSender() != null) {
			configuration.setUsername(configuration.getSender());
		}
		Session session = buildSession(configuration);
		
		// Debug output is turned on for this test session only; sessions built for publishing keep
		// the default.
		session.setDebug(true);
		configuration.setId(CONFIG_ID);
		try {
			MimeMessage message = new MimeMessage(session);
			// The test mail goes from the sender to the sender, so a successful send shows that
			// host, port, TLS settings and credentials work.
			message.setFrom(new InternetAddress(mailServer.getSender()));
			message.setSentDate(new Date());
			message.setSubject(msgService.getMessage("testMail"), "UTF-8");
			message.setText(msgService.getMessage("testMail"), "UTF-8");
			message.setRecipient(Message.RecipientType.TO, 
					new InternetAddress(mailServer.getSender(), false));
			// Transport.send connects on its own and throws MessagingException on failure, which
			// skips the save below and leaves the previous configuration in place.
			Transport.send(message);
			updateServerConfiguration(configuration);
		} catch (MessagingException me) {
			logger.error("Failed to configure mail sender", me);
			throw new UnexpectedStateException(msgService.getMessage("testSendMailFailed",
					new Object[]{me.getMessage()}));
		}
	}
	
	/**
	 * Builds a new Session on each call from the given configuration; nothing is cached, so an
	 * updated configuration takes effect on the next send.
	 */
	private Session buildSession(MailServer configuration) {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", configuration.getHost());
		// STARTTLS upgrades a plain connection when the server offers it, and the server's
		// certificate host name is checked against the configured host.
		props.setProperty("mail.smtp.starttls.enable", "true"); 
		props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
		props.setProperty("mail.smtp.port", String.valueOf(configuration.getPort()));
		props.setProperty("mail.smtp.socketFactory.port", String.valueOf(configuration.getPort()));
		// 开启安全协议
		if (configuration.isUseSsl()) {
			props.setProperty("mail.smtp.ssl.enable", "true");
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
		
		Authenticator auth = null;
		if (configuration.isNeedAuth()) {
			// 需要验证的服务器
			props.put("mail.smtp.auth", "true");
			// 用来验证的对象
			auth = new Authenticator() {
				// Runs when the transport authenticates, not when the session is built; a null or
				// empty username falls back to the sender address.
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(
							Strings.isNullOrEmpty(configuration.getUsername()) 
							? configuration.getSender() 
							: configuration.getUsername(), 
							DigestUtils.decryptIfIsEncrypted(configuration.getPassword()));
				}
			};
		} else {
			props.put("mail.smtp.auth", "false");
		}

		// A null authenticator is passed when no authentication is needed.
		return Session.getInstance(props, auth);
	}

	@Override
	public synchronized void updateServerConfiguration(MailServer configuration) {
		// To make sure there is only one configuration for the mail sender
		configuration.setId(CONFIG_ID);
		mailServerRepo.save(configuration);
		logger.info(AuthTools.currentUsernameNullSafe() 
				+ " updated the mail server, and set host as "
				+ configuration.getHost()
				+ " and sender as " + configuration.getSender());
	}

	@Override
	public MailServerDto getMailServerConfiguration() {
		if (isMailServerConfigured()) {
			// get() relies on the row that count() just reported.
			return new MailServerDto(mailServerRepo.findById(CONFIG_ID).get());
		}
		return null;
	}

	@Override
	public void publishMessage(List<String> receivers, String subject, String content, boolean isHtml) {
		// Nothing is queued and the caller gets no signal when no server is configured.
		if (!isMailServerConfigured()) {
			return;
		}
		
		messagePublisher.execute(() -> {
			// The configuration is read when the task runs, so a change saved after the call but
			// before the run is used.
			MailServer serverConfiguration = mailServerRepo.findById(CONFIG_ID).get();
			
			Session session = buildSession(serverConfiguration);
			try {
				ArrayList<Address> addresses = new ArrayList<>();
				for (int i = 0; i < receivers.size(); i++) {
					String currentAddress = receivers.get(i);
					if (Strings.isNullOrEmpty(currentAddress)) {
						// just try next
						continue;
					}
					try {
						addresses.add(new InternetAddress(currentAddress));
					} catch (Exception ex) {
						logger.warn(msgService.getMessage("sendNotificationEmailAddressError", 
								new Object[]{currentAddress, ex.getMessage()}));
						continue;
					}
				}
				
				MimeMessage message = new MimeMessage(session);
				// On this path a From header is set only for servers that need authentication.
				if (serverConfiguration.isNeedAuth()) {
					message.setFrom(new InternetAddress(serverConfiguration.getSender()));
				}
				message.setSentDate(new Date());
				message.setSubject(subject, "UTF-8");
				// isHtml picks text/html; otherwise setText produces text/plain, both in UTF-8.
				if (isHtml) {
					message.setContent(content, "text/html;charset=UTF-8");
				} else {
					message.setText(content, "UTF-8");
				}
				
				message.setRecipients(Message.RecipientType.TO, addresses.toArray(new Address[0]));
				
				{
					
					// Resolves to SMTP through the mail.transport.protocol property that
					// buildSession sets.
					Transport transport = message.getSession().getTransport();
					
					   // retry the valid addresses that were not delivered
					   transport.addTransportListener(new TransportAdapter() {
							
							@Override
							public void messageNotDelivered(TransportEvent event) {
								// On partial failure these are addresses that were valid but not
								// sent; the message is sent to them once more on the same
								// transport.
								Address [] validAddresses = event.getValidUnsentAddresses();
								if (null != validAddresses && validAddresses.length != 0) {
									Message message = event.getMessage();
									try {
										transport.sendMessage(message,validAddresses );
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
								
							}
						});

					 // connect uses the host, port and authenticator carried by the session.
					 transport.connect();
					 transport.sendMessage(message, message.getAllRecipients());
					 transport.close();
					
				}
			} catch (SendFailedException ex) {
				logger.error("邮件发送地址无效: {}", Arrays.toString(ex.getInvalidAddresses()));
			} catch (MessagingException me) {
				logger.error("Failed to send the mail", me);
			}
		});
	}
	/**
	 * 发送后会删除附件。
	 * 
	 */
	@Override
	public void publishMessage(List<String> receivers, String subject, String content,
			boolean isHtml, List<File> files) {
		// A null name list makes each attachment use the file's own name.
		publishMessage(receivers,subject,content,isHtml,files,null);}
		
	@Override
	public void publishMessage(List<String> receivers, String subject, String content,
			boolean isHtml, List<File> files,List<String>fileNames) {
		if (!isMailServerConfigured()) {
			return;
		}
		
		messagePublisher.execute(() -> {
			MailServer serverConfiguration = mailServerRepo.findById(CONFIG_ID).get();
			
			Session session = buildSession(serverConfiguration);
			try {
				ArrayList<Address> addresses = new ArrayList<>();
				for (int i = 0; i < receivers.size(); i++) {
					String currentAddress = receivers.get(i);
					if (Strings.isNullOrEmpty(currentAddress)) {
						// just try next
						continue;
					}
					try {
						addresses.add(new InternetAddress(currentAddress));
					} catch (Exception ex) {
						logger.warn(msgService.getMessage("sendNotificationEmailAddressError", 
								new Object[]{currentAddress, ex.getMessage()}));
						continue;
					}
				}

				MimeMessage message = new MimeMessage(session);
			    // Unlike the plain variant, a From header is always set here.
			    message.setFrom(new InternetAddress(serverConfiguration.getSender()));
				message.setSentDate(new Date());
				message.setSubject(subject, "UTF-8");
				// The text part comes first, followed by one part for each file in list order.
				MimeMultipart multipart = new MimeMultipart(); //创建 MimeMultipart 邮件组合元素
				BodyPart textPart = new MimeBodyPart();

				if (isHtml) {
					textPart.setContent(content, "text/html;charset=UTF-8");
				} else {
					textPart.setContent(content, "text/plain;charset=UTF-8");
				}

				multipart.addBodyPart(textPart);


				int idx = 0;
				for(File file:files){
					BodyPart filePart = new MimeBodyPart();

					DataSource dataSource = new FileDataSource(file);
					DataHandler dataHandler = new DataHandler(dataSource);
					filePart.setDataHandler(dataHandler);
					
					// fileNames is matched to files by index and must have at least as many
					// entries; e.g. files [tmp1.dat] with names ["report.pdf"] produces an
					// attachment called report.pdf.
					if(fileNames==null){
						// encodeText leaves pure ASCII names unchanged and writes others as base64
						// UTF-8 encoded-words, so non-ASCII names survive in the header.
						filePart.setFileName(MimeUtility.encodeText(dataSource.getName(),"UTF-8","B"));
					}else{
						filePart.setFileName(MimeUtility.encodeText(fileNames.get(idx),"UTF-8","B"));
					}
					multipart.addBodyPart(filePart);

					idx++;
				}
				
				message.setContent(multipart);//一次性全部设定
				
				message.setRecipients(Message.RecipientType.TO, addresses.toArray(new Address[0]));
				Transport transport = message.getSession().getTransport();
				// retry the valid addresses that were not delivered, then remove the attachments
				transport.addTransportListener(new TransportAdapter() {
					@Override
					public void messageNotDelivered(TransportEvent event) {
						Address [] validAddresses = event.getValidUnsentAddresses();
						if (null != validAddresses && validAddresses.length != 0) {
							Message message = event.getMessage();
							try {
								transport.sendMessage(message, validAddresses);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The files are deleted once this retry ends, whether or not it
								// succeeds.
								for (File file : files) {
									file.delete();
								}
							}
						}
					}
				});
				transport.connect();
				transport.sendMessage(message, message.getAllRecipients());
				transport.close();
				// Files are deleted only after the main send finishes and the transport is closed.
				for (File file:files){
					file.delete();
				}
			} catch (SendFailedException ex) {
				logger.error("邮件发送地址无效: {}", Arrays.toString(ex.getInvalidAddresses()));
			} catch (Exception me) {
				logger.error("Failed to send the mail", me);
				for (File file:files){
					file.delete();
				}
			}
		});
	}
	
	/**
	 * The user service is fetched from the static getter on every lookup.
	 */
	private UserService getUserService() {
		return UserServiceGetter.getUserService();
	}

	@Override
	public Set<String> getEmailFromUsernames(Collection<String> users) {
		Set<String> receivers = new HashSet<>();
		users.forEach(user -> {
			UserDetails ud = getUserService().getUserDetails(user);
			if (ud != null && !Strings.isNullOrEmpty(ud.getEmailAddress())) {
				receivers.add(ud.getEmailAddress());
			}
		});
		return receivers;
	}
	
	/**
	 * Listener holding a transport that resends a message to its valid unsent addresses when
	 * delivery is reported as failed.
	 */
	class CustomTransportListener extends TransportAdapter{ 
		
		Transport transport;
		
		CustomTransportListener(Transport transport){
			this.transport=transport;
			
		}
		/**
		 * 此方法是parent方法的重写。
		 */
		@Override 
		public void messageNotDelivered(TransportEvent transportEvent) { 
	      Address [] addresses = transportEvent.getValidUnsentAddresses(); 
	      Message message = transportEvent.getMessage();
	      try {
	    	  
			transport.sendMessage(message, addresses);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	      
	    }
	  }

}
