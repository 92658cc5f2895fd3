/*
 * JAX-RS resource that serves a bill's process diagram as a PNG download at
 * /download/bpmprocessimage.
 */
package com.calnotor.activiti.rest;

import com.calnotor.activiti.bpm.component.ProcessImageService;
import com.calnotor.ocp.common.rest.ServiceRestReflect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/")
public class ServiceBpmRestReflect extends ServiceRestReflect {
	
	@GET
    @Path("/download/bpmprocessimage")
    @Produces("image/png")
	public Response downloadBpmProcessImage(@QueryParam("taskid")String taskid,@QueryParam("billid")String billid) {
		try {
			ProcessImageService imageservice = new ProcessImageService();
			InputStream in = imageservice.getProcessTaskImage(billid);

	        // The stream is decoded and re-encoded so the body is always PNG bytes, whatever
	        // format the service returned.
	        BufferedImage bufferedImage = ImageIO.read(in);
	        ByteArrayOutputStream out = new ByteArrayOutputStream();  
	        ImageIO.write(bufferedImage, "png", out);
	        byte[] image = out.toByteArray();
	        out.flush();
		    out.close();
		    in.close();
		    
	        return Response.ok(image).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(taskid!=null&&!taskid.isEmpty()) {
				return Response.ok("找不到[" + taskid + "]任务的流程图!", "text/plain;charset=UTF-8")
                        .build();
			}else {
				return Response.ok("找不到[" + billid + "]单据的流程图!", "text/plain;charset=UTF-8")
                        .build();
			}        
		}
	}
	
}
