/*
 * Handles reports posted to the report resource: it reads key=value parameters from the payload
 * text, then branches on id and res. An id of overview sets a device's software or hardware
 * status, recomputes its overall status and notifies the auto-report registry only when that
 * overall status changed. A res of software, hardware, peripheral or a registered solution app
 * name stores an event message and pushes it to both the auto-report and websocket registries.
 * Each branch first checks that the device (and, for apps, the app) exists and answers BAD_REQUEST
 * otherwise; success answers CHANGED.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;
import com.telvolia.mdm.dbmger.intf.ISolutionAppBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.io.IOException;
import java.util.List;

import org.eclipse.fenveren.standalone.servlet.constant.EventMsgType;
import org.eclipse.fenveren.standalone.utils.AutoReportRegistry;
import org.eclipse.fenveren.standalone.utils.UsbAnalyse;
import org.eclipse.fenveren.standalone.utils.WebsocketRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoReportResource extends MQTTResource {
	private static final Logger LOG = LoggerFactory.getLogger(AutoReportResource.class);

	public static final String RESOURCE_NAME = "report";
	/**
	 * Each parameter is tested with startsWith, and its value is the text after the prefix, so
	 * "ep=dev1" gives "dev1".
	 */
	private static final String QUERY_PARAM_ENDPOINT = "ep=";
	private static final String QUERY_PARAM_RESNAME = "res=";
	private static final String QUERY_PARAM_IDNAME = "id=";
	private static final String QUERY_PARAM_VALNAME = "val=";
	private static final String QUERY_PARAM_TYPE = "type=";
	
	/**
	 * Static, so every instance and every caller of the getters below share the same two
	 * registries.
	 */
	private static AutoReportRegistry autoReportRegistry = new AutoReportRegistry();
	private static WebsocketRegistry websocketRegistry = new WebsocketRegistry();
	
	public AutoReportResource() {
		super(RESOURCE_NAME);
	}
	
	public static AutoReportRegistry getAutoReportRegistry(){
		return autoReportRegistry;
	}

	public static WebsocketRegistry getWebsocketRegistry(){
		return websocketRegistry;
	}
	
	@Override
	public void handlePOST(MQTTExchange exchange){
		Request request = exchange.getRequest();
		String         endpoint  = null;
		String       appName = null;
		String funcId = null;
		String content = null;
		Integer type = null;
		try{
			// Parameters may arrive in any order; a repeated key overwrites the earlier value, so
			// the last one wins, and unknown keys are ignored.
			for (String param : getParameters(request)) {
	            if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
	            	endpoint = param.substring(QUERY_PARAM_ENDPOINT.length());
	                continue;
	            }
	            if (param.startsWith(QUERY_PARAM_RESNAME)) {
	            	appName = param.substring(QUERY_PARAM_RESNAME.length());
	                continue;
	            }
	            if (param.startsWith(QUERY_PARAM_IDNAME)) {
	            	funcId = param.substring(QUERY_PARAM_IDNAME.length());
	                continue;
	            }
	            if (param.startsWith(QUERY_PARAM_VALNAME)) {
	            	content = param.substring(QUERY_PARAM_VALNAME.length());
	                continue;
	            }
	            if (param.startsWith(QUERY_PARAM_TYPE)) {
	            	// The only numeric field; "type=x" throws NumberFormatException, caught at the
	            	// end.
	            	type = Integer.valueOf(param.substring(QUERY_PARAM_TYPE.length()));
	            }
	        }
			LOG.info("endpoint:"+endpoint + "; appname:" +appName+ "; id:" + funcId+"; content:"+content+"type:"+type);
			// Both id= and res= must be sent. A missing one leaves its field null, and the equals
			// call then throws into the last catch, which answers BAD_REQUEST.
			if(funcId.equals("overview")){
				IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
				boolean isExist = clientDeviceBean.isExistClientDeviceByEp(endpoint);
				if(!isExist){
					exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist in AndroidDM server");
					return;
				}	
				
				ClientDevice clientDevice = clientDeviceBean.getClientDeviceByEp(endpoint);
				// Read before the update so that a change of overall status can be detected below.
				long oldStatus = clientDevice.getDeviceStatus();
				// Any other res under overview changes neither part, but the overall status is
				// still recomputed from the stored values.
				if(appName.equals("software"))
					clientDevice.setSoftwarestatus(type);
				else if(appName.equals("hardware"))
					clientDevice.setHardwarestatus(type);
				
				// overall status: 1 if any part reports 1, else 2 if any part reports 2, else 0
				if(clientDevice.getHardwarestatus()==1||clientDevice.getSoftwarestatus()==1){
					// Example: hardware 2 with software 1 gives 1, because the test for 1 runs
					// before the test for 2.
					clientDevice.setDeviceStatus(1L);
        		}else if(clientDevice.getHardwarestatus()==2||clientDevice.getSoftwarestatus()==2){
        			clientDevice.setDeviceStatus(2L);
        		}else{
        			clientDevice.setDeviceStatus(0L);
        		}
				// A failed update is only logged; the reply stays CHANGED and the in-memory status
				// is still compared below.
				boolean res = clientDeviceBean.updateClientDevice(clientDevice);
				if(!res){
					LOG.info("[AutoReportResource]update clientDeviceStatus:"+res);
				}
				long newStatus = clientDevice.getDeviceStatus();
				// Only the auto-report registry hears about it; this branch stores no event and
				// leaves the websocket registry untouched.
				if(oldStatus!=newStatus){
					String devname = clientDeviceBean.getDevnameByDevId(endpoint);
					autoReportRegistry.reportData(endpoint, devname, appName, funcId, content, type);				
				}
				exchange.respond(ResponseCode.CHANGED);
			} else if(appName.equals("software")||appName.equals("hardware")){
				IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
				boolean isExist = clientDeviceBean.isExistClientDeviceByEp(endpoint);
				if(!isExist){
					exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist in AndroidDM server");
					return;
				}


				IEventMsgBean eventMsgBean = new EventMsgBean();
				String devname = clientDeviceBean.getDevnameByDevId(endpoint);
				EventMsg eventMsg = new EventMsg();
				eventMsg.setDeviceId(endpoint);
				eventMsg.setContent(content);
				eventMsg.setDevname(devname);
				eventMsg.setFuncId(funcId);
				eventMsg.setPkgname(appName);
				eventMsg.setType(type);
				// A failed insert is only logged; both registries are still notified and the
				// client still gets CHANGED.
				boolean res = eventMsgBean.insertEvent(eventMsg);	
				if(!res){
					LOG.info("[AutoReportResource]insert eventMsg:"+res);
				}	

				autoReportRegistry.reportData(endpoint, devname, appName, funcId, content, type);
				websocketRegistry.reportData(endpoint, devname, appName, funcId, content, type);
				exchange.respond(ResponseCode.CHANGED);
			} else if(appName.equals("peripheral")){
				IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
				boolean isExist = clientDeviceBean.isExistClientDeviceByEp(endpoint);
				if(!isExist){
					exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist in AndroidDM server");
					return;
				}
				
				// replace each "xxxx:yyyy" USB id pair in the content with its resolved device name
				String[] list =content.split(" ");
				// Splitting on single spaces means two spaces in a row yield an empty token, which
				// has no colon and is skipped.
				for(int i = 0; i < list.length; i++){
					if(list[i].contains(":")){
						// A token like "1234:abcd" passes "1234" and "abcd" to the lookup. A token
						// ending in ":" splits into one element and is kept as sent.
						String[] usb = list[i].split(":");
						if(usb.length < 2)
							continue;
						UsbAnalyse usbAnalyse = new UsbAnalyse();
						String usbname = usbAnalyse.usbAnalyse(usb[0], usb[1]);
						// String.replace rewrites every occurrence, so "1234:abcd mouse 1234:abcd"
						// has both pairs swapped for usbname on the first pass, and the later copy
						// of the token finds nothing left to replace.
						content = content.replace(list[i], usbname);
					}
				}

				
				IEventMsgBean eventMsgBean = new EventMsgBean();
				String devname = clientDeviceBean.getDevnameByDevId(endpoint);
				EventMsg eventMsg = new EventMsg();
				eventMsg.setDeviceId(endpoint);
				eventMsg.setContent(content);
				eventMsg.setDevname(devname);
				eventMsg.setFuncId(funcId);
				eventMsg.setPkgname(appName);
				eventMsg.setType(type);
				boolean res = eventMsgBean.insertEvent(eventMsg);	
				if(!res){
					LOG.info("[AutoReportResource]insert eventMsg:"+res);
				}	

				autoReportRegistry.reportData(endpoint, devname, appName, funcId, content, type);
				websocketRegistry.reportData(endpoint, devname, appName, funcId, content, type);
				exchange.respond(ResponseCode.CHANGED);				
			} 
			else{
				// Any other res is taken as a solution app name, and the app must be registered
				// before the device is even checked.
				ISolutionAppBean solutionAppBean = new SolutionAppBean();
				boolean appExists = solutionAppBean.isExistSolutionAppByAppname(appName);
				if(!appExists){
					exchange.respond(ResponseCode.BAD_REQUEST, "Solution app does not exist in AndroidDM server");
					return;
				} 
				
				IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
				boolean isExist = clientDeviceBean.isExistClientDeviceByEp(endpoint);
				if(isExist){
					
					IEventMsgBean eventMsgBean = new EventMsgBean();
					String devname = clientDeviceBean.getDevnameByDevId(endpoint);
					EventMsg eventMsg = new EventMsg();
					eventMsg.setDeviceId(endpoint);
					eventMsg.setContent(content);
					eventMsg.setDevname(devname);
					eventMsg.setFuncId(funcId);
					eventMsg.setPkgname(appName);
					// Here the stored type is fixed to the AUTOREPORT ordinal instead of the type=
					// value, while both registries still receive type as sent.
					eventMsg.setType(EventMsgType.AUTOREPORT.ordinal());	
					boolean res = eventMsgBean.insertEvent(eventMsg);	
					if(!res){
						LOG.info("[AutoReportResource]insert eventMsg:"+res);
					}					
					// Double quotes become single quotes only in the copy for the auto-report
					// registry; the stored event and the websocket copy keep the original content.
					autoReportRegistry.reportData(endpoint, devname, appName, funcId, content.replace("\"", "'"), type);
					websocketRegistry.reportData(endpoint, devname, appName, funcId, content, type);
					exchange.respond(ResponseCode.CHANGED);
				} else {
					exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist in AndroidDM server");
					return;
				}
			}				
			} catch (NumberFormatException | IOException e) {
	            exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
	        } catch (Exception e1) {
	            // Other failures, such as a missing val= leaving content null for the split or
	            // replace calls, are printed and answered BAD_REQUEST.
	            e1.printStackTrace();
	            exchange.respond(ResponseCode.BAD_REQUEST, "Parameter error");
	        }
	}
	
    /**
     * Parameters come from the payload text, which Request.getParameters turns into the strings
     * matched by prefix in handlePOST.
     */
    private List<String> getParameters(Request request) {
    	String content = request.getPayloadText();
        return Request.getParameters(content);
    }
	
}
