/*
 * Checks task mail to the next approvers through GreenMail on a loopback port. The mail setup is
 * read from a temp master-data JSON file whose path, like the SMTP port, goes in as a system
 * property. Each test switches sending on by property and clears it afterwards.
 */
package com.calnotor.activiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xxtea.XXTEA;

/** Task mail to the next approvers, through GreenMail on a free loopback port. */
public class MailTest extends BpmTestBase {

	private static GreenMail smtp;
	private static File master;

	@BeforeClass
	public static void startSmtp() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back after start and published as
		// mail.smtp.port.
		smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		// The login matches the frommail address and the password written into the config.
		smtp.setUser("bpm@test.local", "bpm@test.local", "secret");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		master = File.createTempFile("masterdata", ".json");
		System.setProperty("calnotor.mall.masterdata", master.getPath());
	}

	@AfterClass
	public static void stopSmtp() {
		smtp.stop();
		master.delete();
	}

	@Before
	public void mailOn() throws Exception {
		// Each test starts with empty subject and content templates, which gives the built-in mail
		// text until a test writes its own.
		masterData("", "");
		System.setProperty("calnotor.mall.sendmail", "true");
		smtp.purgeEmailFromAllMailboxes();
	}

	@After
	public void mailOff() {
		System.clearProperty("calnotor.mall.sendmail");
	}

	private static void masterData(String subject, String content) throws Exception {
		// The password is stored XXTEA-encrypted as Base64 together with its key k1.
		String config = json("frommail", "bpm@test.local", "pwd", XXTEA.encryptToBase64String("secret", "k1"), "key", "k1",
				"server", "127.0.0.1", "sendmailsubject", Arrays.asList(json("subject", subject, "content", content))).toString();
		// moduleurl maps module M01 to the link the mail body carries with &billno appended.
		Files.write(master.toPath(), ("{\"sendmailconfig\":{\"02\":" + config + "},\"moduleurl\":{\"M01\":\"http://app/?m=1\"}}")
				.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void submitMailsTheFirstApprover() throws Exception {
		String bill = submit("leave", "u3", "variable", json("billmoduleid", "M01"));
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("u1@test.local", mail.getAllRecipients()[0].toString());
		assertEquals("待审批任务提醒,审批单号:" + bill, mail.getSubject());
		String body = mail.getContent().toString();
		assertTrue(body, body.contains("[u3]Nameu3提交的Leave申请,单据编号" + bill));
		assertTrue(body, body.contains("http://app/?m=1&billno=" + bill));

		// Placeholders are filled from the process name, the bill number and the submitter as
		// [id]name.
		masterData("{type}:{billno}", "{submitter} asks");
		String configured = submit("leave", "u3", "variable", json("billmoduleid", "M01"));
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		assertEquals("Leave:" + configured, smtp.getReceivedMessages()[1].getSubject());
		assertEquals("[u3]Nameu3 asks", smtp.getReceivedMessages()[1].getContent());
	}

	@Test
	public void approvalMailsOnlyNewTasksAndNothingWhenOffOrFailing() throws Exception {
		String bill = submit("leave", "u3", "variable", json("billmoduleid", "M01"));
		approve(bill, "u1");
		// Moving to the Managers group sends one mail to u2 and u4, and GreenMail keeps a copy per
		// recipient, so the count reaches 3.
		assertTrue(smtp.waitForIncomingEmail(5000, 3)); // one copy per recipient
		assertEquals("[u2@test.local, u4@test.local]", Arrays.toString(smtp.getReceivedMessages()[1].getAllRecipients()));

		String multi = submit("multi", "u3", "variable", json("billmoduleid", "M01"));
		assertTrue(smtp.waitForIncomingEmail(5000, 5));
		// u1's vote in parallel signing opens no new task, so it mails nobody.
		approve(multi, "u1");
		System.clearProperty("calnotor.mall.sendmail");
		// With sending off, u4's approval mails nothing.
		approve(bill, "u4");
		// Mail setup can't be read here, yet the approval must still go through: the bill reaches
		// Boss and the count stays 5.
		System.setProperty("calnotor.mall.masterdata", "missing.json");
		System.setProperty("calnotor.mall.sendmail", "true");
		try {
			approve(multi, "u2");
		} finally {
			// Restored in finally so the later tests read the real file.
			System.setProperty("calnotor.mall.masterdata", master.getPath());
		}
		assertEquals("Boss", taskService.createTaskQuery().processInstanceBusinessKey(multi).singleResult().getName());
		assertEquals(5, smtp.getReceivedMessages().length);
	}
}
