/*
 * Sends an approval-reminder email. It fetches the sender settings and the module URL through two
 * REST calls, fills the subject and body templates, then hands everything to SendMailUtils. Any
 * exception is printed and swallowed, so callers get no signal that sending failed.
 */
package com.calnotor.activiti.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SendMailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class MailWrapper {

	public static void sendTaskMail(String submitter, String assignee, List<String> toEmailAddress, String bussinesskey, String procdefname,String modeid) {
		try {
			ServiceSession session = new ServiceSession();

			//获取邮箱配置
			JSONObject para = new JSONObject();
			para.put("subcode", "02");
			ServiceResponse mailresponse = RestClientUtils.getRestUtils().sendRequest(session, "mall.master.getSendMailConfig", para.toString());
			JSONObject mailjson  = (JSONObject) mailresponse.getData();
			Map<Object, String> sendMail = new HashMap<Object, String>();
			JSONObject sendmailconfig = mailjson.getJSONObject("sendmailconfig");
			sendMail.put("sendEmailAccount",sendmailconfig.get("frommail").toString());
			// The stored password is decrypted with the key that comes in the same config entry
			// before it is used for SMTP.
			sendMail.put("sendEmailPassword",XXTEA.Decrypt(sendmailconfig.get("pwd").toString(),sendmailconfig.get("key").toString()));
			sendMail.put("sendEmailSMTPHost",sendmailconfig.get("server").toString());	

			List<Map<Object, String>> receiveMails = new ArrayList<Map<Object, String>>();
			// Each address becomes its own single-entry map, the form SendMailUtils takes for
			// recipients.
			for (String mail : toEmailAddress) {
				Map<Object, String> receiveMail = new HashMap<Object, String>();
				receiveMail.put("receiveEmailAccount",mail);
				receiveMails.add(receiveMail);
			}

			// para is reused, so the module URL request also carries subcode.
			para.put("modulecode", modeid);
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "mall.master.getModuleURL", para.toString());
			JSONObject json = (JSONObject) response.getData();
			// The bill number is appended as a query parameter, which assumes moduleurl already
			// contains a '?'.
			String url = json.getString("moduleurl")+"&billno="+bussinesskey;
			url = "<br/><br/><a href="+url+">审批链接地址</a>";
			JSONArray sendmailsubject = (JSONArray) sendmailconfig.get("sendmailsubject");
			// Only the first entry of sendmailsubject is read; an empty array throws, which the
			// catch swallows.
			JSONObject  sendmailsub = (JSONObject) sendmailsubject.get(0);
			//构造审批邮件内容
			String content="您好,{submitter}提交的{type}申请,单据编号{billno},需要您审批,{url} ";			
			// The built-in template applies only when the configured content is null or empty.
			if(!StringUtils.isEmpty(sendmailsub.get("content"))){
				
				content=sendmailsub.get("content").toString();
			}
			// String.replace substitutes every occurrence; a null argument throws
			// NullPointerException and no mail is sent.
			content = content.replace("{submitter}", submitter);
			content = content.replace("{billno}", bussinesskey);
			content = content.replace("{type}", procdefname);
			content = content.replace("{url}", url);
						
			//构造邮件标题
			String subject="待审批任务提醒,审批单号:{billno}";
			if(!StringUtils.isEmpty(sendmailsub.get("subject"))){
				subject=sendmailsub.get("subject").toString();				
			}
			// The subject gets no {url} substitution, so that placeholder would appear as literal
			// text.
			subject = subject.replace("{submitter}", submitter);
			subject = subject.replace("{billno}", bussinesskey);
			subject = subject.replace("{type}", procdefname);
			//发送邮件
			SendMailUtils.sendMail(sendMail, receiveMails, null, null, subject, content, null,null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
