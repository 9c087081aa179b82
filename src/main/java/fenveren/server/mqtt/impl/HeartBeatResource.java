/*
 * Records MQTT heartbeats from devices: each POST to "hb" stamps the sender's endpoint with the
 * current time in the heartbeat map held by the Maintain singleton built from the client registry.
 * If an endpoint already in that map is marked offline in the device store, it is set online
 * before the new timestamp is written.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatResource extends MQTTResource{
  private static final Logger LOG = LoggerFactory.getLogger(HeartBeatResource.class);
  public static final String RESOURCE_NAME = "hb";
  private static final String QUERY_PARAM_ENDPOINT = "ep=";
  
  private final ClientRegistry clientRegistry;

  public HeartBeatResource(ClientRegistry clientRegistry) {
    super(RESOURCE_NAME);
    this.clientRegistry = clientRegistry;
  }

  @Override
    public void handlePOST(MQTTExchange exchange) {
      Request request = exchange.getRequest();
      String endpoint = null;
      try {

        for (String param : getParameters(request)) {
          if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
                endpoint =  param.substring(3);
          }
        }
        if(endpoint !=null){
          ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
          Maintain hbMaintain = Maintain.getInstance(clientRegistry);
          ConcurrentHashMap<String,String> hbMaintainMap= hbMaintain.getMaintainMap();
          // The first heartbeat from an endpoint not yet in the map only adds its timestamp; the
          // online check runs just for endpoints the map already tracks.
          if(hbMaintainMap.containsKey(endpoint) && !clientDeviceBean.isOnlineClientDeviceByEp(endpoint)){
           boolean res= clientDeviceBean.setOnlineClientDeviceByEp(endpoint);
            LOG.info("[HeartBeatResource][setOnlineClientDeviceByEp];endpoint="+ endpoint +";res="+res);       
          }
          Date dt = new Date();
          Long temp = dt.getTime();
          // The stored value is the time in milliseconds since the epoch, written as a decimal
          // string.
          hbMaintainMap.put(endpoint, String.valueOf(temp));
        }
        // CHANGED is sent even when no ep parameter was found, in which case nothing is recorded.
        exchange.respond(ResponseCode.CHANGED);       
      } 
      catch (NumberFormatException e) {
          exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
          return;
        }    
    }
  
  private List<String> getParameters(Request request) {
    String content = request.getPayloadText();
      // Only the text before the first space is handed to the parameter parser; anything after it
      // is discarded.
      String[] parameters = content.split(" ", 2);

      return Request.getParameters(parameters[0]);
      }
  
  }
