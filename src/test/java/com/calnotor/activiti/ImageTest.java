/*
 * Checks the bill's diagram both ways. The service answers a Base64 PNG under inputStream, and the
 * REST download answers raw PNG bytes or a text message when no diagram is found.
 */
package com.calnotor.activiti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.calnotor.activiti.rest.ServiceBpmRestReflect;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.junit.Test;

/** The bill's process diagram, as Base64 through the service and as PNG through the web. */
public class ImageTest extends BpmTestBase {

	@Test
	public void serviceAnswersTheDiagramAsBase64Png() throws Exception {
		String bill = submit("leave", "u3");
		Map<String, Object> rtn = data(srv.getProcessTaskImage(session, json("billno", bill)));
		// ImageIO.read returns null for bytes it can't read, so a non-null image proves real PNG
		// data.
		byte[] png = Base64.getDecoder().decode((String) rtn.get("inputStream"));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
		assertThrows(Exception.class, () -> srv.getProcessTaskImage(session, json("billno", "nobill")));
	}

	@Test
	public void downloadAnswersPngOrAMessage() throws Exception {
		String bill = submit("leave", "u3");
		ServiceBpmRestReflect rest = new ServiceBpmRestReflect();
		// With a null task id the download goes by bill number. The messages below name the bill
		// when the task id is null and the task id otherwise.
		Response found = rest.downloadBpmProcessImage(null, bill);
		assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) found.getEntity())));
		assertEquals("找不到[nobill]单据的流程图!", rest.downloadBpmProcessImage(null, "nobill").getEntity());
		assertEquals("找不到[t9]任务的流程图!", rest.downloadBpmProcessImage("t9", "nobill").getEntity());
	}
}
