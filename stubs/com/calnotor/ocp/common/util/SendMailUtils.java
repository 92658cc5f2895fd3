package com.calnotor.ocp.common.util;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the platform's mail sender: one HTML (UTF-8) message over SMTP through javax.mail,
 * to the host sendEmailSMTPHost (port from the system property mail.smtp.port when set), from and
 * signed in as sendEmailAccount with sendEmailPassword, to every receiveEmailAccount. Copies and
 * attachments are not used by the project and are ignored.
 */
public class SendMailUtils {

	public static void sendMail(Map<Object, String> sendMail, List<Map<Object, String>> receiveMails,
			List<Map<Object, String>> copyMails, List<Map<Object, String>> blindCopyMails, String subject,
			String content, List<String> files, List<String> fileNames) throws Exception {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.host", sendMail.get("sendEmailSMTPHost"));
		props.put("mail.smtp.auth", "true");
		if (System.getProperty("mail.smtp.port") != null) {
			props.put("mail.smtp.port", System.getProperty("mail.smtp.port"));
		}
		Session session = Session.getInstance(props);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sendMail.get("sendEmailAccount")));
		for (Map<Object, String> receiveMail : receiveMails) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(receiveMail.get("receiveEmailAccount")));
		}
		message.setSubject(subject, "UTF-8");
		message.setContent(content, "text/html;charset=UTF-8");
		Transport.send(message, sendMail.get("sendEmailAccount"), sendMail.get("sendEmailPassword"));
	}
}
