/*
 * Handles a device's MQTT POST to the "dpstus" resource, which reports the outcome of a deployment
 * task, and records it in one of four status stores. The payload's key=value parameters are parsed
 * first, then the type and target select the store: system BSP upgrades, app and container
 * operations, file deployments, or work orders as the fallback. Each store follows the same steps:
 * look up an existing row and update it, or else confirm the endpoint is a known client device and
 * insert a new row carrying its device name. Every path sends one response: CHANGED on success,
 * SERVER_ERROR when the write fails, or BAD_REQUEST for an unknown device or a non-numeric number.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IDeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.intf.IWorkorderStatusBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.util.Date;
import java.util.List;

import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.utils.LockObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploystatusResource extends MQTTResource {
  private static final Logger LOG = LoggerFactory.getLogger(DeploystatusResource.class);
  /**
   * Value of the tp parameter that routes a report to the BSP upgrade store; equals is called on
   * this constant, so a missing tp (null) simply falls through to the other branches.
   */
  private final String BSP_DEPLOY_NAME = "sysbsp";
  
  public static final String RESOURCE_NAME = "dpstus";
  /**
   * Each prefix below is matched with startsWith, and its value is cut with substring at the
   * prefix's own length, e.g. "name=" is 5 characters, so "name=pkgA" yields "pkgA"; changing a
   * prefix means changing the matching substring index in handlePOST too.
   */
  private static final String QUERY_PARAM_ENDPOINT = "ep=";
  private static final String QUERY_PARAM_DEPLOYNAME = "name=";
  private static final String QUERY_PARAM_DEPLOYTYPE = "tp=";
  private static final String QUERY_PARAM_DEPLOYVERSION = "ver=";
  private static final String QUERY_PARAM_DEPLOYSTATUS = "st=";
  private static final String QUERY_PARAM_DEPLOYUPDATESTATUS = "updst=";
  private static final String QUERY_PARAM_ERRORCODE = "ecd=";
  private static final String QUERY_PARAM_TARGET = "target=";

  public DeploystatusResource() {
    super(RESOURCE_NAME);
  }
@Override
  public void handlePOST(MQTTExchange exchange) {
      Request request = exchange.getRequest();
      LOG.info("DeploystatusResource POST received : {}", request);
      // Parameters absent from the payload keep these defaults: the strings stay null and the
      // three numbers stay 0.
      String endpoint = null;
      String dpName=null;
      String type=null;
      String version = null;
      String target = null;
      int status = 0;
      int updstatus = 0;
      int errorcode = 0;
      boolean ret=false;
    try {

        // A repeated parameter overwrites the earlier value, so the last occurrence wins; keys
        // that match no prefix are ignored.
        for (String param : getParameters(request)) {
          if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
                endpoint =  param.substring(3);
          }
          else if (param.startsWith(QUERY_PARAM_DEPLOYSTATUS)) {
              // Integer.valueOf throws NumberFormatException on text such as "st=ok", which the
              // catch at the end turns into BAD_REQUEST; the same holds for updst and ecd.
              status =  Integer.valueOf(param.substring(3));                           
          }
          else if (param.startsWith(QUERY_PARAM_DEPLOYNAME)) {
                dpName = param.substring(5);
          }
          else if (param.startsWith(QUERY_PARAM_DEPLOYTYPE)) {
                type =  param.substring(3);
          }
          else if (param.startsWith(QUERY_PARAM_DEPLOYVERSION)) {
                version = param.substring(4);
          }
          else if (param.startsWith(QUERY_PARAM_DEPLOYUPDATESTATUS)) {
              updstatus =  Integer.valueOf(param.substring(6));                           
          }
          else if (param.startsWith(QUERY_PARAM_ERRORCODE)) {
              errorcode =  Integer.valueOf(param.substring(4));                           
          }
          else if (param.startsWith(QUERY_PARAM_TARGET)) {
              target = param.substring(7);
          }
        }
        // BSP upgrade reports store both the status (st) and the update status (updst), unlike the
        // other branches, which keep only updst.
        if(BSP_DEPLOY_NAME.equals(type)){
          // The lookup and the following insert or update run under one monitor, so two reports
          // for the same upgrade, handled by threads that lock LockObject.class, cannot both miss
          // the row and insert it twice; each return inside releases the lock.
          synchronized(LockObject.class){
              IDeviceUpgradeStatusBean upbean = new DeviceUpgradeStatusBean();
              DeviceUpgradeStatus deviceStatus = null;
              // The row is looked up by endpoint, deploy name, type and version; a null result
              // means this upgrade has not been recorded yet.
              deviceStatus = upbean.getStatus(endpoint, dpName, type, version);
              if (deviceStatus != null) {
                  // A false result from the write is answered with SERVER_ERROR and the handler
                  // stops.
                  ret = upbean.updateStatus(endpoint, dpName, type, version, status, updstatus,errorcode);
                  if(!ret){
                      LOG.error("DeploystatusResource, update bspdb fail, id="+endpoint);
                      exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
              else{
                  // Before inserting, the endpoint must belong to a registered client device;
                  // otherwise nothing is written and the sender gets BAD_REQUEST.
                  IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                  ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                  if(device==null){
                    LOG.error("DeploystatusResource, not exist clientDevice, id="+endpoint);
                    exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist");
                    return;
                  }
                  String devname = device.getDevName();
                  // The new row's end timestamp and the time passed to insertStatus are the same
                  // millisecond value, read once from the current clock.
                  DeviceUpgradeStatus newStatus = new DeviceUpgradeStatus(endpoint,dpName,type,version);   
                newStatus.setStatus(status);                
                newStatus.setDevname(devname);
                newStatus.setUpdstatus(updstatus);
                newStatus.setErrorCode(errorcode);
                Date dt = new Date();
                Long time = dt.getTime();
                newStatus.setTsEnd(time);
                  ret = upbean.insertStatus(newStatus,time);
                  if(!ret){
                      LOG.error("DeploystatusResource, insert bspdb fail, id="+endpoint);
                      exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
          }
         
        }
        else{
            // No target, or one of these targets: tracked as app install status
            if(target == null || (target.equals(StatusType.APP_INSTALL_TARGET) || target.equals(StatusType.APP_ADD_WL_TARGET) 
                || target.equals(StatusType.APP_REMOVE_WL_TARGET) || target.equals(StatusType.APP_SETKIOSK_TARGET) || target.equals(StatusType.APP_CANCELKIOSK_TARGET) 
                || target.equals(StatusType.WIN_INSTALL_TARGET) || target.equals(StatusType.WIN_UPGRADE_TARGET) || target.equals(StatusType.WIN_UNINSTALL_TARGET)
                || target.equals(StatusType.WZIP_INSTALL_TARGET) || target.equals(StatusType.WZIP_UNINSTALL_TARGET) || target.equals(StatusType.WZIP_UPGRADE_TARGET)
                || target.equals(StatusType.DOCKER_INSTALL_TARGET) || target.equals(StatusType.DOCKER_UNINSTALL_TARGET) || target.equals(StatusType.SWARM_INSTALL_TARGET) 
                || target.equals(StatusType.SWARM_UNINSTALL_TARGET) || target.equals(StatusType.SWARM_RESTART_TARGET) || target.equals(StatusType.SWARM_START_TARGET) 
                || target.equals(StatusType.SWARM_STOP_TARGET) || target.equals(StatusType.SWARM_CONTENT_TARGET) || target.equals(StatusType.SERVICE_REMOVE_TARGET) 
                || target.equals(StatusType.COMPOSE_RESTART_TARGET) || target.equals(StatusType.COMPOSE_START_TARGET) || target.equals(StatusType.COMPOSE_STOP_TARGET) 
                || target.equals(StatusType.CONTAINER_START_TARGET) || target.equals(StatusType.CONTAINER_STOP_TARGET) || target.equals(StatusType.CONTAINER_KILL_TARGET) 
                || target.equals(StatusType.CONTAINER_PAUSE_TARGET) || target.equals(StatusType.CONTAINER_RESTART_TARGET) || target.equals(StatusType.CONTAINER_REMOVE_TARGET) 
                || target.equals(StatusType.CONTAINER_RESUME_TARGET) || target.equals(StatusType.IMAGE_REMOVE_TARGET) || target.equals(StatusType.IMAGE_FREMOVE_TARGET)
                || target.equals(StatusType.DEB_PKG_INSTALL_TARGET)|| target.equals(StatusType.DEB_PKG_UPGRADE_TARGET)|| target.equals(StatusType.DEB_PKG_UNINSTALL_TARGET))){

              // Install-style reports keep only updst as the row's status, together with the error
              // code and end time; st is not used on this path.
              DeviceInstallAppStatusBean deviceInstallAppStatusBean = new DeviceInstallAppStatusBean();
              DeviceInstallAppStatus deviceInstallAppStatus = null;
              // Without a target the lookup uses endpoint, name, type and version only; with one,
              // the target narrows the match, so the same task name can have a separate row for
              // each operation.
              if(target==null){
                deviceInstallAppStatus = deviceInstallAppStatusBean.getStatus(endpoint, dpName, type, version);
              }
              else{
                deviceInstallAppStatus = deviceInstallAppStatusBean.getStatus(endpoint, dpName, type, version,target);
              }    
              
              if (deviceInstallAppStatus != null) {
                // Only the status, error code and end time change on an existing row; its other
                // fields keep the values that were read.
                deviceInstallAppStatus.setStatus(updstatus);
                deviceInstallAppStatus.setErrorCode(errorcode);
                Date dt = new Date();
                deviceInstallAppStatus.setTsEnd(dt.getTime());
                  ret = deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
                  if(!ret){
                      LOG.error("DeploystatusResource, update appdb fail, id="+endpoint);
                      exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
              else{
                  IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                  ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                  if(device==null){
                    LOG.error("DeploystatusResource, not exist clientDevice, id="+endpoint);
                    exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist");
                    return;
                  }
                  String devname = device.getDevName();

                // The deploy name is stored as the task name rather than through the constructor,
                // whose second argument is null; target may be null here and is stored as it is.
                DeviceInstallAppStatus installStatus = new DeviceInstallAppStatus(endpoint,null,type,version); 
                installStatus.setTaskname(dpName);                                                                         
                installStatus.setDevname(devname);
                installStatus.setTarget(target);
                Date dt = new Date();
                installStatus.setTsEnd(dt.getTime());
                installStatus.setStatus(updstatus);                
                installStatus.setErrorCode(errorcode);
                ret = deviceInstallAppStatusBean.insertStatus(installStatus);
                if(!ret){
                  LOG.error("DeploystatusResource, insert appdb fail, id="+endpoint);
                    exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                  return;
                }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
          }
          else{            
            // File deployment reports are recognised only by this exact target; every other
            // unlisted target, null included, goes to the work-order store.
            if(target != null && target.equals(StatusType.FILE_DEPLOY_TARGET) ){
              IDeviceDeployFileStatusBean deviceDeployFileStatusBean = new DeviceDeployFileStatusBean();
              DeviceDeployFileStatus deviceDeployFileStatus = null;
              // The target is passed before the type in this lookup, unlike the other stores,
              // where type comes first.
              deviceDeployFileStatus = deviceDeployFileStatusBean.getStatus(endpoint, dpName, target,type);
              if (deviceDeployFileStatus != null) {
                deviceDeployFileStatus.setStatus(updstatus);
                deviceDeployFileStatus.setErrorCode(errorcode);
                Date dt = new Date();
                deviceDeployFileStatus.setTsEnd(dt.getTime());
                ret = deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
                if(!ret){
                    LOG.error("DeploystatusResource, update filedb fail, id="+endpoint);
                    exchange.respond(ResponseCode.SERVER_ERROR, "update deploy status failed");
                    return;
                  }
                exchange.respond(ResponseCode.CHANGED);
                return;
              }
              else{
                  IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                  ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                  if(device==null){
                    LOG.error("DeploystatusResource, not exist clientDevice, id="+endpoint);
                    exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist");
                    return;
                  }
                  String devname = device.getDevName();
                  // The constructor takes endpoint, type and deploy name in that order, and the
                  // version parameter is then stored as the save path.
                  DeviceDeployFileStatus deployFileStatus = new DeviceDeployFileStatus(endpoint,type,dpName);                                             
                  deployFileStatus.setDevname(devname);
                  deployFileStatus.setSavepath(version);
                  // not-null columns the report has no values for; the target finds the row again
                  deployFileStatus.setType("");
                  deployFileStatus.setAddress("");
                  deployFileStatus.setTarget(target);
                  Date dt = new Date();
                  deployFileStatus.setTsEnd(dt.getTime());
                  deployFileStatus.setStatus(updstatus);
                  deployFileStatus.setErrorCode(errorcode);
                  ret = deviceDeployFileStatusBean.insertStatus(deployFileStatus);
                  if(!ret){
                      LOG.error("DeploystatusResource, insert filedb fail, id="+endpoint);
                      exchange.respond(ResponseCode.SERVER_ERROR, "update deploy file status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
            }
            else{
              // Fallback store for each report whose target is neither install-style nor the file
              // deployment target.
              IWorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
              WorkorderStatus workorderStatus = null;
              // Boot-animation work orders are matched by endpoint, name and target alone, so
              // their reported type and version do not affect which row is found; all other work
              // orders also match on type and version.
              if(target !=null && target.equals(StatusType.BOOTANIMATION_WD_TARGET)){
                workorderStatus = workorderStatusBean.getStatus(endpoint, dpName, target);
              }
              else{
                workorderStatus = workorderStatusBean.getStatus(endpoint, dpName, type, version,target);
              }
              
              if (workorderStatus != null) {
                workorderStatus.setStatus(updstatus); 
                workorderStatus.setErrorCode(errorcode);
                Date dt = new Date();
                workorderStatus.setTsEnd(dt.getTime());
                  ret = workorderStatusBean.updateStatus(workorderStatus);
                  if(!ret){
                      LOG.error("workorderStatus, update workorderStatusdb fail, id="+endpoint);
                      exchange.respond(ResponseCode.SERVER_ERROR, "workorder deploy status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }
              else{
                  IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
                  ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
                  if(device==null){
                    LOG.error("workorderStatus, not exist clientDevice, id="+endpoint);
                    exchange.respond(ResponseCode.BAD_REQUEST, "Client does not exist");
                    return;
                  }
                  String devname = device.getDevName();
                  
                // The deploy name goes in first, with an empty second field and an empty filename,
                // and the endpoint is set separately as the device id.
                WorkorderStatus newWorkorderStatus = new WorkorderStatus(dpName,"",type,version);                                             
                newWorkorderStatus.setDeviceId(endpoint);
                newWorkorderStatus.setFilename("");
                newWorkorderStatus.setDevname(devname);
                newWorkorderStatus.setTarget(target);
                Date dt = new Date();
                newWorkorderStatus.setTsEnd(dt.getTime());
                newWorkorderStatus.setStatus(updstatus);
                newWorkorderStatus.setErrorCode(errorcode);
                  ret = workorderStatusBean.insertStatus(newWorkorderStatus);
                  if(!ret){
                      LOG.error("workorderStatus, insert workorderStatusdb fail, id="+endpoint);
                        exchange.respond(ResponseCode.SERVER_ERROR, "workorder deploy status failed");
                      return;
                    }
                  exchange.respond(ResponseCode.CHANGED);
                  return;
              }

            }
       }
        }
    } 
    catch (NumberFormatException e) {
        // Any non-numeric st, updst or ecd value ends here; since all parsing finishes before any
        // store is touched, nothing has been written when this response is sent.
        exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
        return;
      }
      
  }
 /**
   * Returns the "key=value" parameters carried in the request payload.
   * 
   * @param request the incoming request
   * @return the parameter list
   */
  private List<String> getParameters(Request request) {
     // The whole payload text is parsed, whereas the heartbeat handler parses only the text before
     // the first space.
     String content = request.getPayloadText();
     return Request.getParameters(content);
  }
}
