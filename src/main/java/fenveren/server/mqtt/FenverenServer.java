/*
 * Runs a LwM2M server that reaches its devices through an MQTT broker, and carries out seven kinds
 * of device jobs: firmware deploy, app install, work orders, plugin setup, command exec, file
 * deploy and solution-app calls. Each kind has its own bounded queue, a dispatcher thread started
 * by a schedule method, a fixed thread pool and a semaphore that limits how many jobs of that kind
 * run at once. Other code fills a queue through its getter. The dispatcher takes an entry and
 * hands it to the pool, where the matching do method takes a permit, writes a JSON or plain-string
 * payload to one device resource with a blocking send, and records the outcome through a status
 * bean. Deploy, install, file-deploy and work-order jobs then poll their stored status every few
 * seconds until it changes or a timeout passes. The constructor builds every queue and pool from
 * defaults or server.conf, and start() connects to the broker and gives the request sender the
 * MQTT client and receiver that the sends use.
 */
package fenveren.server.mqtt;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceDeployFileStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceExecStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceInstallAppStatusBean;
import com.telvolia.mdm.dbmger.bean.DeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.bean.PluginsStatusBean;
import com.telvolia.mdm.dbmger.bean.SolutionAppStatusBean;
import com.telvolia.mdm.dbmger.bean.UserBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceDeployFileStatus;
import com.telvolia.mdm.dbmger.entity.DeviceExecStatus;
import com.telvolia.mdm.dbmger.entity.DeviceInstallAppStatus;
import com.telvolia.mdm.dbmger.entity.DeviceUpgradeStatus;
import com.telvolia.mdm.dbmger.entity.PluginsStatus;
import com.telvolia.mdm.dbmger.entity.SolutionAppStatus;
import com.telvolia.mdm.dbmger.entity.User;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IDeviceExecStatusBean;
import com.telvolia.mdm.dbmger.intf.IDeviceUpgradeStatusBean;
import com.telvolia.mdm.dbmger.intf.IPluginsStatusBean;
import com.telvolia.mdm.dbmger.intf.ISolutionAppStatusBean;
import com.telvolia.mdm.dbmger.intf.IUserBean;
import com.ibm.mqttv3.binding.MQTTWrapper;
import com.ibm.mqttv3.binding.MqttV3MessageReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import fenveren.server.mqtt.impl.AutoReportResource;
import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;
import fenveren.server.mqtt.impl.DeploystatusResource;
import fenveren.server.mqtt.impl.HeartBeatResource;
import fenveren.server.mqtt.impl.MQTTLwM2mRequestSender;
import fenveren.server.mqtt.impl.RegisterResource;

import net.sf.json.JSONObject;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.objectspec.Resources;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.DownlinkRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.ExceptionConsumer;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ResponseConsumer;
import org.eclipse.leshan.server.LwM2mServer;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientRegistryListener;
import org.eclipse.leshan.server.impl.ObservationRegistryImpl;
import org.eclipse.leshan.server.observation.ObservationRegistry;
import org.eclipse.leshan.server.security.SecurityRegistry;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.servlet.constant.UserRole;
import org.eclipse.fenveren.standalone.utils.DeployContext;
import org.eclipse.fenveren.standalone.utils.DeployFileContext;
import org.eclipse.fenveren.standalone.utils.ExecContext;
import org.eclipse.fenveren.standalone.utils.InstallApkContext;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.PluginsBatchScheduleContext;
import org.eclipse.fenveren.standalone.utils.SolutionAppContext;
import org.eclipse.fenveren.standalone.utils.WorkorderContext;
import org.eclipse.leshan.util.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the LwM2M server interface over MQTT. Downlink requests go through the request
 * sender, and the resources added to the MQTT wrapper in the constructor handle the other traffic.
 */
public class FenverenServer implements LwM2mServer {
	/**
	 * MQTT topic filter prefix in which the single-level wildcard '+' matches exactly one topic
	 * level. start() builds its own, longer filter that begins with the same "LWM/" level.
	 */
	public static final String SUBSCRIBE_TOPIC_START = "LWM/+";
	/**
	 * Broker port used when a constructor gets no broker address; those constructors connect to
	 * localhost on this port.
	 */
	public static final int PORT = 1885;
	/**
	 * MQTT quality-of-service level for the subscription made in start(). Level 1 is at-least-once
	 * delivery, so a message may arrive more than once.
	 */
	private static final int QOS =1;
	private static final Logger LOG = LoggerFactory.getLogger(FenverenServer.class);
	
	private final MQTTWrapper mqttClient;
	/**
	 * Carries every downlink request, since both send overloads delegate to it. start() gives it
	 * the message receiver and the MQTT client after a successful connection.
	 */
	private final MQTTLwM2mRequestSender requestSender;
	/**
	 * Either the registry passed in or a default advanced registry. Every do method looks up its
	 * device here by endpoint name, and an endpoint not found here gets no request and no status
	 * update.
	 */
	private final ClientRegistry clientRegistry;
	private final ObservationRegistry observationRegistry;
	
	private final String endpointID;
	private final String applicationID;
	private MqttV3MessageReceiver callback;
    /**
     * Set from the result of the broker connection in start(). stop() stops the MQTT client only
     * when this is true, while destroy() does not check it.
     */
    private boolean isConnected = false;
    
    /**
     * Each job kind uses three fields together: the queue holds waiting jobs, the executor runs
     * them, and the semaphore limits how many are talking to devices at once. All three stay null
     * until the last lines of the full constructor, which every other constructor chains to.
     */
    private ArrayBlockingQueue<DeployContext> deployQueue = null;
    private ExecutorService deployExecutor = null;
    private Semaphore deploySemaphore = null; 	
    
    /**
     * Capacity comes from PLUGINS_SETUP_QUEUE, 3000 by default, against 10000 for each of the
     * other six queues.
     */
    private ArrayBlockingQueue<PluginsBatchScheduleContext> pluginsbatchScheduleQueue = null;
    public ArrayBlockingQueue<PluginsBatchScheduleContext> getPluginsbatchScheduleQueue() {
		return pluginsbatchScheduleQueue;
	}

	private ExecutorService pluginsExecutor = null;
    private Semaphore pluginsSemaphore = null;
    
    /**
     * Install queue capacity is APP_INST_QUEUE, 10000 by default, and the install semaphore gets
     * APP_INST_THREADS permits, 20 by default, the largest default of the seven kinds.
     */
    private ArrayBlockingQueue<InstallApkContext> installApkQueue = null;
    private ExecutorService installExecutor = null;
    private Semaphore installSemaphore = null;
    /**
     * Static, so every instance shares it and each new server replaces it. Its entries are lists,
     * so one queued item can carry a batch of work orders, and doWorkorder puts single-entry retry
     * lists back on it.
     */
    public static ArrayBlockingQueue<List<WorkorderContext>> workorderQueue = null;
    private ExecutorService wdExecutor = null;
    private Semaphore wdSemaphore = null;  
    
    /**
     * The exec executor is static like the work-order queue, so a later construction replaces the
     * pool that every instance's scheduleExec dispatcher hands jobs to.
     */
    private ArrayBlockingQueue<ExecContext> execQueue = null;
    private static ExecutorService execExecutor = null;
    private Semaphore execSemaphore = null;
    
    /**
     * File-deploy jobs use FILE_INST_QUEUE and FILE_INST_THREADS, 10000 and 10 by default.
     */
    private ArrayBlockingQueue<DeployFileContext> deployFileQueue = null;
    private ExecutorService deployFileExecutor = null;
    private Semaphore deployFileSemaphore = null;
    
    /**
     * Solution-app jobs use SOLUTION_APP_QUEUE and SOLUTION_APP_THREADS, 10000 and 10 by default.
     */
    private ArrayBlockingQueue<SolutionAppContext> solutionAppQueue = null;
    private ExecutorService solutionAppExecutor = null;
    private Semaphore solutionAppSemaphore = null;
    
    /**
     * JSON key under which getBlobInfo's storage details are attached to a payload whose download
     * or image URL starts with "s3".
     */
    private final String MSGBODYITEM = "parameters";
    
	/**
	 * Uses default registries and the default broker address, localhost on PORT, by chaining
	 * through the registry constructor with nulls.
	 */
	public FenverenServer(String endpointID, String applicationID) { 
		this(null, null, endpointID, applicationID);
	}
	
    public ArrayBlockingQueue<DeployContext> getQueue() {
		return deployQueue;
	}
    
    public ArrayBlockingQueue<InstallApkContext> getInstallApkQueue() {
    	return installApkQueue;
    }
    
    public ArrayBlockingQueue<List<WorkorderContext>> getWorkorderQueue() {
    	return workorderQueue;
    }
    
    public ArrayBlockingQueue<ExecContext> getExecQueue() {
    	return execQueue;
    }
    
    public ArrayBlockingQueue<DeployFileContext> getDeployFileQueue() {
    	return deployFileQueue;
    }
    
    public ArrayBlockingQueue<SolutionAppContext> getSolutionAppQueue() {
    	return solutionAppQueue;
    }
	
	 /**
	  * Blocks until an entry is available. If the waiting thread is interrupted it returns null,
	  * and because take() clears the interrupt flag when it throws, the dispatcher's next take()
	  * blocks normally again. The other get...Context methods follow the same pattern for their
	  * own queues.
	  */
	 protected SolutionAppContext getSolutionAppContext() {
	        try {
	            return solutionAppQueue.take();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            return null;            
	        }
	    }
	 
	    protected DeployFileContext getDeployFileContext() {
	        try {
	            return deployFileQueue.take();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            return null;            
	        }
	    }
	 
	 protected DeployContext getDeployContext() {
	        try {
	            return deployQueue.take();
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	            return null;            
	        }
	    }
	 
	 protected InstallApkContext getInstallApkContext() {
		 try {
		     return installApkQueue.take();
		 } catch(InterruptedException e) {
			 e.printStackTrace();
			 return null;
		 }
	 }
	 
	 protected PluginsBatchScheduleContext getPluginsBatchScheduleContext() {
		 try {
			 return pluginsbatchScheduleQueue.take();
		 } catch(InterruptedException e) {
			 e.printStackTrace();
			 return null;
		 }
	 }
	 
	 /**
	  * Returns a whole batch of work orders as one list, and doWorkorder handles the entries one
	  * after another under a single permit.
	  */
	 protected List<WorkorderContext> getWorkorderContextList() {
		 try {
			 return workorderQueue.take();
		 } catch(InterruptedException e) {
			 e.printStackTrace();
			 return null;
		 }
	 }
	 
	 protected ExecContext getExecContext() {
		 try {
			 return execQueue.take();
		 } catch(InterruptedException e) {
			 e.printStackTrace();
			 return null;
		 }
	 }
	 
	 /**
	  * Starts a dispatcher thread that loops for the life of the process, and each call adds
	  * another dispatcher on the same queue. The dispatcher holds one context at a time and takes
	  * the next only after handing the current one to the pool, so contexts reach the executor in
	  * queue order.
	  */
	 public void scheduleSolutionApp() {
		 Thread t = new Thread(new Runnable() {
	            @Override
	            public void run() {                
	                while (true) {
	                    final SolutionAppContext solutionAppContext = getSolutionAppContext();
	                    // Retries the same context until it has been handed over. A null from an
	                    // interrupted take skips this loop, and the outer loop takes again.
	                    while(solutionAppContext != null) {                              
	                        boolean canWork = false;
	                        // Only reads the count and takes no permit. doSolutionApp acquires its
	                        // own permit, so several contexts can be handed over while a single
	                        // permit looks free, and the extra tasks then wait inside acquire() on
	                        // pool threads. Example: with 10 permits and 9 in use the check
	                        // passes, and it passes again for the next context until a handed-over
	                        // task actually acquires.
	                        int permits = solutionAppSemaphore.availablePermits();
	                        LOG.info("scheduleSolutionApp(), permits=" + permits);
	                        if (permits > 0)
	                            canWork = true;
	                        if (canWork) {
	                            solutionAppExecutor.execute(new Runnable(){
	                                @Override
	                                public void run() {
	                                    try {
	                                        FenverenServer.this.doSolutionApp(solutionAppContext);
	                                    } catch (Throwable t) {
	                                        t.printStackTrace();
	                                    }
	                                }
	                            });  
	                            // Leaves the retry loop so that the outer loop takes the next
	                            // context.
	                            break;
	                        } else {
	                            // With no free permit it waits 2000 ms and checks the same context
	                            // again, so a full pool holds back the whole queue behind this
	                            // context.
	                            LOG.info("scheduleSolutionApp(), deploy threads are all busy, sleep 2 seconds");
	                            try {
	                                Thread.sleep(2000);
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                        }
	                    }
	                    
	                }
	            }
	        });
	        t.start();
	 }
	
	/**
	 * Same dispatcher pattern as scheduleSolutionApp, for the file-deploy queue. It waits 2000 ms
	 * between permit checks while every permit is in use.
	 */
	public void scheduleDeployFile() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {                
                while (true) {
                    final DeployFileContext deployFileContext = getDeployFileContext();
                    while(deployFileContext != null) {                              
                        boolean canWork = false;
                        int permits = deployFileSemaphore.availablePermits();
                        LOG.info("scheduleDeployFile(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                        	deployFileExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doDeployFile(deployFileContext);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("scheduleInstallApk(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
	}
	
    /**
     * Dispatcher for firmware deploy jobs; when no permit is free it waits 3000 ms before checking
     * again. With its default of 4 permits, this is the narrowest of the seven pipelines.
     */
    public void scheduleDeploy() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {                
                while (true) {
                    final DeployContext dpContext = getDeployContext();
                    while(dpContext != null) {                              
                        boolean canWork = false;
                        int permits = deploySemaphore.availablePermits();
                        LOG.info("scheduleDeploy(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                            deployExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doDeploy(dpContext);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("scheduleDeploy(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
	}
    
    
    /**
     * Dispatcher for plugin-setup jobs, checking permits every 2000 ms while all are in use.
     */
    public void schedulePluginsSetup() {
    	Thread t = new Thread(new Runnable() {
            @Override
            public void run() {                
                while (true) {
                    final PluginsBatchScheduleContext pluginsBatchScheduleContext = getPluginsBatchScheduleContext();
                    while(pluginsBatchScheduleContext != null) {                              
                        boolean canWork = false;
                        int permits = pluginsSemaphore.availablePermits();
                        LOG.info("schedulePluginsSetup(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                        	pluginsExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doPluginsScheduleSetup(pluginsBatchScheduleContext);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("schedulePluginsSetup(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
    }
    
    /**
     * Dispatcher for app-install jobs, checking permits every 2000 ms while all are in use.
     */
    public void scheduleInstallApk() {
    	Thread t = new Thread(new Runnable() {
            @Override
            public void run() {                
                while (true) {
                    final InstallApkContext installApkContext = getInstallApkContext();
                    while(installApkContext != null) {                              
                        boolean canWork = false;
                        int permits = installSemaphore.availablePermits();
                        LOG.info("scheduleInstallApk(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                        	installExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doInstallApk(installApkContext);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("scheduleInstallApk(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
    }
    
    /**
     * Dispatcher for work-order batches, where one permit covers a whole list and the wait between
     * checks is 3000 ms. Retried entries come back through the same static queue, behind whatever
     * is already waiting there.
     */
    public void scheduleWorkorder() {
        Thread t = new Thread(new Runnable() {
        	@Override
            public void run() {                
                while (true) {
                    final List<WorkorderContext> workorderContextList = getWorkorderContextList();
                    while(workorderContextList != null) {                              
                        boolean canWork = false;
                        int permits = wdSemaphore.availablePermits();
                        LOG.info("scheduleWorkorder(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                        	wdExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doWorkorder(workorderContextList);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("scheduleWorkorder(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
    }
    
    /**
     * Dispatcher for exec jobs, with the shortest wait between permit checks, 1000 ms. It reads
     * the static executor each time it hands a job over.
     */
    public void scheduleExec() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {                
                while (true) {
                    final ExecContext execContext = getExecContext();
                    while(execContext != null) {                              
                        boolean canWork = false;
                        int permits = execSemaphore.availablePermits();
                        LOG.info("scheduleExec(), permits=" + permits);
                        if (permits > 0)
                            canWork = true;
                        if (canWork) {
                        	execExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        FenverenServer.this.doExec(execContext);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });  
                            break;
                        } else {
                            LOG.info("scheduleDeploy(), deploy threads are all busy, sleep 2 seconds");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    
                }
            }
        });
        t.start();
    }
    
    /**
     * Builds the object-storage details for s3 payloads from the first administrator user:
     * endpoint URL, bucket and the two keys. It returns null when no administrator exists or when
     * the first entry is null, and callers put that result into the payload without checking it.
     */
    private JSONObject getBlobInfo() {
    	IUserBean userBean = new UserBean();
    	// The role is matched by the enum constant's ordinal, so the number looked up depends on
    	// the declaration order of UserRole. Reordering its constants would select a different
    	// role.
    	List<User> users = userBean.getUserByRole(UserRole.ADMINISTRATOR.ordinal());
    	if(users == null || users.isEmpty()) {
    		LOG.error("Admin user is empty");
    		return null;
    	}
    	// Only the first administrator returned is used. When there are several, the order the
    	// bean returns them in decides whose storage settings are sent.
    	User u = users.get(0);
		if(u == null) {
			LOG.error("User is illegal");
			return null;
		}
		JSONObject blobData = new JSONObject();
		blobData.put("endpoint", u.getBlobUrl());
		blobData.put("bucket", u.getBlobBucket());
		blobData.put("accesskey", u.getBlobAccesskey());
		blobData.put("secretkey", u.getBlobSecretKey());
    	return blobData;
    }
    
    /**
     * Runs one batch of work orders under a single permit, handling entries in list order. For
     * each entry whose device is registered, it writes the JSON job to the target resource and
     * records either a failure or a start time. On success it polls the stored status every 3000
     * ms until the row leaves the running or waiting state, or the target's timeout passes. The
     * permit is held through every retry pause and poll in the batch, so one slow entry delays the
     * rest of its list.
     */
    @SuppressWarnings("unused")
	protected void doWorkorder(List<WorkorderContext> workorderContextList) {
    	Boolean isSuc=false;
    	try {
			// If interrupted while waiting, the method returns before touching the batch and
			// releases nothing, since no permit was taken.
			wdSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
		for(WorkorderContext workorderContext: workorderContextList) {
	    	LOG.info("workorder context="+workorderContext.toString());
	    	
	    	String target=workorderContext.getTarget();
	    	String downloadUrl=workorderContext.getDownloadUrl();
	        String clientEndpoint=workorderContext.getEndpoint();
	        String dpName=workorderContext.getTaskName();
	        String version=workorderContext.getVersionName();
	        String pkgName=workorderContext.getPkgName();
	        String versioncode=workorderContext.getVersionCode();
	        
	        // A device not in the registry is skipped with no send and no status change, so its
	        // record keeps whatever state it had.
	        Client client=getClientRegistry().get(clientEndpoint);	
	        String stime = workorderContext.getScheduleTime();
	        
			LwM2mResponse cResponse=null;
		     if(client!=null) {
		    	JSONObject jsonObj=new JSONObject();
		    	jsonObj.put("dpname", dpName);
		    	jsonObj.put("pkgname", pkgName);
		    	jsonObj.put("version", version);
		    	jsonObj.put("versioncode", versioncode);
		    	jsonObj.put("downloadurl", downloadUrl);
		    	jsonObj.put("target", target);
		    	jsonObj.put("stime", stime);
		    	// A plain prefix match on the download URL: any URL starting with "s3" gets the
		    	// storage details attached.
		    	if(downloadUrl.startsWith("s3")) {
	    			jsonObj.put(MSGBODYITEM, getBlobInfo());
	    		}
		    	// For this target the version code is also sent under the key "tool", next to
		    	// "versioncode".
		    	if(target.equals(StatusType.WEXE_WD_TARGET)) {
		    		jsonObj.put("tool", versioncode);
		    	}
		    	
		    	String content=jsonObj.toString();
		    	// The resource ID is the last path segment of the target, parsed as an integer.
		    	// For a target "/5/0/1" the text after the last '/' is "1", so the ID is 1. A last
		    	// segment that is not a number makes Integer.valueOf throw NumberFormatException
		    	// out of this method.
		    	int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
		    	// Blocking send through the request sender. A null result is treated below the
		    	// same way as a timeout.
		    	cResponse=send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)), ContentFormat.TEXT, true));	 
		    	
		    	WorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
		    	// The status is read after the write has already been sent. If no record exists,
		    	// this entry is skipped entirely, so neither its outcome nor any progress polling
		    	// is recorded. "/40003/0/27205" records are read by the shorter key, as below.
		    	WorkorderStatus workorderStatus = null;
		    	if (target.equals(StatusType.BOOTANIMATION_WD_TARGET))
		    		workorderStatus = workorderStatusBean.getStatus(clientEndpoint, dpName, target);
		    	else
		    		workorderStatus = workorderStatusBean.getStatus(clientEndpoint,dpName, pkgName, version, target);
		    	if(workorderStatus==null){
		         		LOG.error("workorderStatus is null endpoint="+clientEndpoint);
		         		continue;
		        }
		         	
		        // CHANGED is the only response code treated as accepted. The stored begin time is
		        // then set, and the poll loop below reads it back through getTsBegin().
		        if(cResponse != null && cResponse.getCode() == ResponseCode.CHANGED) {
	            	isSuc = true;
	            	if (target.equals(StatusType.BOOTANIMATION_WD_TARGET))
	            		workorderStatusBean.updateBeginTs(clientEndpoint, dpName, target);
	            	else
	            		workorderStatusBean.updateBeginTs(clientEndpoint, dpName, pkgName, version, target);
	            	LOG.info("workorder() is running , devId=" + clientEndpoint + ", target=" + target);
		        } else {
		        	// dpCount is the retry count kept in the status row. Trace: on the first
		        	// failure 0 < 2, so the entry is requeued and 1 is stored; on the second, 1 <
		        	// 2, requeued and 2 stored; on the third, 2 fails the test and the entry is
		        	// marked failed. One entry is therefore sent at most three times.
		        	int dpCount = workorderStatus.getDpCount();
		        	// retry a failed request up to twice before marking it as failed
		        	if(dpCount < 2) {
		        		try {
							// The 15000 ms pause runs on the pool thread before the requeue, so
							// the permit stays taken and the rest of the batch waits through it.
							Thread.sleep(15000);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        		
	            		// A one-element list, so the retried entry comes back as its own batch and
	            		// takes its own permit.
	            		List<WorkorderContext> retryList = new CopyOnWriteArrayList<WorkorderContext>();
	            		retryList.add(workorderContext);
	            		// offer() does not block. With the queue full it returns false, the count
	            		// is still raised and stored, and the entry is only logged, never sent
	            		// again.
	            		boolean offered = workorderQueue.offer(retryList);
	            		dpCount ++;
	            		workorderStatus.setDpCount(dpCount);
	            		workorderStatusBean.updateStatus(workorderStatus);
	            		if(!offered) {
	            			LOG.error("wd batch deploy error: queue offer() fail, clientId=" + clientEndpoint);
	            		}
	            		continue;
		        	}
		        	// Maps the final failure to an error code: no response and SERVER_ERROR both
		        	// become ERROR_REQUEST_TIMEOUT, NOT_FOUND becomes NOT_SUPPORT, and any other
		        	// code becomes ERROR_INITIAL_PHASE.
		        	if(cResponse == null) {
			        	workorderStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
		         	    LOG.error("workorder() error: response null , devId="+clientEndpoint);
		        	} else if (cResponse.getCode() == ResponseCode.NOT_FOUND) {
			        	workorderStatus.setErrorCode(OtaCode.NOT_SUPPORT);
			        	LOG.error("workorder() error: get fail resp not support, devId="+clientEndpoint);
		        	} else if(cResponse.getCode() == ResponseCode.SERVER_ERROR) {
			         	workorderStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
			         	LOG.error("workorder() error: get fail request timeout, devId="+clientEndpoint);
		        	} else {
			         	workorderStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
			         	LOG.error("workorder() error: get fail resp , devId="+clientEndpoint);
		        	}
		        	workorderStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
		        	Date dt=new Date();
			        workorderStatus.setTsEnd(dt.getTime());  
			        workorderStatusBean.updateStatus(workorderStatus);
		        }
		         
		    	if(isSuc) {
		    		// Re-reads the stored row on each pass, using the same key choice as the first
		    		// lookup. The loop ends when the row is gone, leaves the running or waiting
		    		// state, or times out.
		    		while(true) {
		    			WorkorderStatus wdStatus = null;
		    			if (target.equals(StatusType.BOOTANIMATION_WD_TARGET))
		    				 wdStatus = workorderStatusBean.getStatus(clientEndpoint, dpName, target);
		    			else
		    				 wdStatus = workorderStatusBean.getStatus(clientEndpoint, dpName, pkgName, version, target);
			             	if(wdStatus==null)
			             	{
			             		LOG.error("doWorkorderDeploy() error , can't find workorder deploy on db,  devId="+clientEndpoint);
			             		break;
			             	}
			             	int updstatus=wdStatus.getStatus();
			             	// Any state other than running or waiting, success or failure alike,
			             	// ends the polling for this entry.
			             	if(updstatus!=OtaCode.OTA_UPDATE_STATUS_IS_RUNNING && updstatus!=OtaCode.OTA_UPDATE_STATUS_WAITING)
			             	{
			             		break;
			             	}
			             	Date nowDate=new Date();
			                Long nowTimeStamp=nowDate.getTime();
			                boolean isTimeout = false;
			                // Timeout per target, measured from the stored begin time.
			                // INSTALL_WD_TARGET gets 1000*15*60 = 900,000 ms; KIOSK_WD_TARGET gets
			                // 1000*3*60 = 180,000 ms; BOOTANIMATION_WD_TARGET,
			                // DOCKERCOMPOSE_WD_TARGET, LINUXPKG_WD_TARGET, WEXE_WD_TARGET and
			                // WZIP_WD_TARGET get 1000*60*60 = 3,600,000 ms. Example: a kiosk entry
			                // begun at 1,000,000 ms times out at the first poll after 1,180,000
			                // ms. Any other target has no timeout and polls until the state
			                // changes or the row is gone.
			                if (wdStatus.getTarget().equals(StatusType.INSTALL_WD_TARGET)) {
			                	 if (nowTimeStamp - wdStatus.getTsBegin() > 1000*15*60)
			                    	isTimeout = true;
			                } else if (wdStatus.getTarget().equals(StatusType.KIOSK_WD_TARGET)) {
			                	 if (nowTimeStamp - wdStatus.getTsBegin() > 1000*3*60)
			                    	isTimeout = true;
			                } else if (wdStatus.getTarget().equals(StatusType.BOOTANIMATION_WD_TARGET)) {
			                	 if (nowTimeStamp - wdStatus.getTsBegin() > 1000*60*60)
			                    	isTimeout = true;
			                } else if (wdStatus.getTarget().equals(StatusType.DOCKERCOMPOSE_WD_TARGET)
			                		|| wdStatus.getTarget().equals(StatusType.LINUXPKG_WD_TARGET)
			                		|| wdStatus.getTarget().equals(StatusType.WEXE_WD_TARGET)
			                		|| wdStatus.getTarget().equals(StatusType.WZIP_WD_TARGET)) {
			                	if (nowTimeStamp - wdStatus.getTsBegin() > 1000*60*60)
			                    	isTimeout = true;
			                }
			                // On timeout the entry is stored as failed with ERROR_DISCARD and an
			                // end time, and polling for it stops.
			                if (isTimeout) {
			                	workorderStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			                	workorderStatus.setErrorCode(OtaCode.ERROR_DISCARD);
			                	Date dt=new Date();
		    			        workorderStatus.setTsEnd(dt.getTime());  
		    			        workorderStatusBean.updateStatus(workorderStatus);
			                    break;
			               }
			                
			                
			                try {
			                     // 3000 ms between reads, so a 60-minute target can take about
			                     // 1,200 reads before it times out.
			                     Thread.sleep(3000);
			                 } catch (Exception e) {
			                     e.printStackTrace();
			                 }
			          }
		    	 }
		     }
		}
	    // Frees the one permit taken for the whole batch, once every entry, including any polling,
	    // has finished.
	    wdSemaphore.release();
	}
	
    /**
     * Sends one file-deploy job as JSON (task name, download URL, target, file name and save path)
     * to a registered device and records failures by response code. Once the write is accepted, it
     * polls the stored status every 3000 ms while the status stays 0, giving up after an hour.
     */
    @SuppressWarnings("unused")
	protected void doDeployFile(DeployFileContext deployFileContext) {
    	Date beginDate=new Date();
    	Long beginTimeStamp=beginDate.getTime();
    	Boolean isSuc=false;
    	try {
			deployFileSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
    	
    	LOG.info("installApk() context="+deployFileContext.toString());
    	
    	String target=deployFileContext.getTarget();
    	String downloadUrl=deployFileContext.getDownloadurl();
        String clientEndpoint=deployFileContext.getEndpoint();
        String dpName=deployFileContext.getDpname();
        String savepath = deployFileContext.getSavepath();
        String filename = deployFileContext.getFilename();
        Client client=getClientRegistry().get(clientEndpoint);	
        
        LwM2mResponse cResponse=null;
        // Without a registered device nothing is sent and no status is written; the permit is
        // still released at the end.
        if(client!=null) {
	    	 JSONObject jsonObj=new JSONObject();
	    	 jsonObj.put("dpname", dpName);
	     	jsonObj.put("downloadurl", downloadUrl);
	     	jsonObj.put("target", target);
	     	jsonObj.put("filename", filename);
	    	jsonObj.put("savepath", savepath);
	     	
	     	if(downloadUrl.startsWith("s3")) {
	    			jsonObj.put(MSGBODYITEM, getBlobInfo());
	    	}
	     		
	     		  
	     	String content=jsonObj.toString();
	     	int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
			cResponse=send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)), ContentFormat.TEXT, true));
	     	DeviceDeployFileStatusBean deviceDeployFileStatusBean=new DeviceDeployFileStatusBean();
	     	// The status row is looked up after the send, by endpoint, task name, target and file
	     	// name. When the row is missing, a failure is only logged.
	     	DeviceDeployFileStatus deviceDeployFileStatus=deviceDeployFileStatusBean.getStatus(clientEndpoint, dpName, target, filename);
	         
	     	if(cResponse==null) {
	     		if(deviceDeployFileStatus!=null){
	     			deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
	     			deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
	     			Date dt=new Date();
	     			deviceDeployFileStatus.setTsEnd(dt.getTime());    					
	     			deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
	     		}
	     		LOG.error("doDeployFile() error: response null , devId="+clientEndpoint);
	     	} else if(cResponse.getCode() == ResponseCode.CHANGED) {
	            isSuc = true;
	            // The begin-time update is keyed by endpoint, task name and file name, without the
	            // target used in the lookup above.
	            deviceDeployFileStatusBean.updateBeginTs(clientEndpoint,dpName,filename);
	            LOG.info("doDeployFile() is running , devId="+clientEndpoint);
		    } else if(cResponse.getCode() == ResponseCode.NOT_FOUND) {
		    	if(deviceDeployFileStatus != null) {
			         deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			         deviceDeployFileStatus.setErrorCode(OtaCode.NOT_SUPPORT);
			         Date dt=new Date();
	     			 deviceDeployFileStatus.setTsEnd(dt.getTime());    	
			         deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
		    	}
		    	LOG.error("doDeployFile() error: get fail resp not support, devId="+clientEndpoint);
		    } else if( cResponse.getCode() == ResponseCode.SERVER_ERROR) {
		    	if(deviceDeployFileStatus != null) {
			         deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
			         deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
			         Date dt=new Date();
	     			 deviceDeployFileStatus.setTsEnd(dt.getTime());
			         deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
		        } 
		     	LOG.error("doDeployFile() error: get fail request timeout, devId="+clientEndpoint);
		    } else {
		    	if(deviceDeployFileStatus != null) {
			         deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL); 
			         deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
			         Date dt=new Date();
	     			 deviceDeployFileStatus.setTsEnd(dt.getTime());
			         deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
		        }
		     	LOG.error("doDeployFile() error: get fail resp , devId="+clientEndpoint);
		    }
		     
	     	if(isSuc) {
	         	while(true) {
	         		DeviceDeployFileStatus deviceStatus=deviceDeployFileStatusBean.getStatus(clientEndpoint,dpName,target, filename);
	             	if(deviceStatus==null) {
	             		LOG.error("doDeployFile() error , can't find deploy on db,  devId="+clientEndpoint);
	             		break;
	             	}
	             	int updstatus=deviceStatus.getStatus();
	             	// Polling continues only while the stored status is 0; any other value ends
	             	// it.
	             	if(updstatus!=0) {
	             		break;
	             	}
	             	
	             	
	             	Date nowDate=new Date();
	                Long nowTimeStamp=nowDate.getTime();
	                // The 60 minutes (1000*60*60 = 3,600,000 ms) are counted from beginTimeStamp. That
	                // is taken at method entry, before acquire(), so time spent waiting for a
	                // permit also counts toward the hour.
	                if(nowTimeStamp-beginTimeStamp>1000*60*60) {
	                	 deviceDeployFileStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
	                	 deviceDeployFileStatus.setErrorCode(OtaCode.ERROR_DISCARD);
	    			     Date dt=new Date();
	     				 deviceDeployFileStatus.setTsEnd(dt.getTime()); 
	                     deviceDeployFileStatusBean.updateStatus(deviceDeployFileStatus);
	                     break;
	                }
	                
	                try {
	                     Thread.sleep(3000);
	                 } catch (Exception e) {
	                     e.printStackTrace();
	                 }
	           }		     	
        	}
        }
        deployFileSemaphore.release();
    }
    
    /**
     * Sends one app job to a registered device. Five targets (the APP_UNINSTALL, APP_START,
     * APP_STOP, APP_ENABLE and APP_DISABLE constants) carry only the package name and are settled
     * by the write's response alone. The other targets carry JSON and, once accepted, are polled
     * every 3000 ms while their stored status is 0, for at most 15 minutes.
     */
    @SuppressWarnings("unused")
	protected void doInstallApk(InstallApkContext installApkContext) {
    	Boolean isSuc=false;
    	Date beginDate=new Date();
    	Long beginTimeStamp=beginDate.getTime();
    	try {
			installSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
    	
    	LOG.info("installApk() context="+installApkContext.toString());
    	
    	String target=installApkContext.getTarget();
    	String downloadUrl=installApkContext.getDownloadUrl();
        String clientEndpoint=installApkContext.getEndpoint();
        String dpName=installApkContext.getTaskName();
        String version=installApkContext.getVersionName();
        String pkgName=installApkContext.getPkgName();
        String versioncode=installApkContext.getVersionCode();
        
        Client client=getClientRegistry().get(clientEndpoint);	
        
        LwM2mResponse cResponse=null;
        if(client!=null) {
	    	 JSONObject jsonObj=new JSONObject();
	    	 jsonObj.put("dpname", dpName);
	     	jsonObj.put("pkgname", pkgName);
	     	jsonObj.put("version", version);
	     	
	     	// For these three targets the version code is sent under "tool" instead of
	     	// "versioncode"; every other target gets "versioncode".
	     	if(target.equals(StatusType.WIN_UNINSTALL_TARGET)
	     			|| target.equals(StatusType.WIN_UPGRADE_TARGET)
	     			|| target.equals(StatusType.WIN_INSTALL_TARGET)
	     			) {
	     		jsonObj.put("tool", versioncode);
	     	} else {
	     		jsonObj.put("versioncode", versioncode);
	     	}
	     	jsonObj.put("downloadurl", downloadUrl);
	     	jsonObj.put("target", target);
	     	if(downloadUrl.startsWith("s3")) {
	    			jsonObj.put(MSGBODYITEM, getBlobInfo());
	    		}
	     	String content=jsonObj.toString();
	     	// Same resource-ID rule as in doWorkorder: the number after the last '/' of the
	     	// target.
	     	int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/")+1));
	     	
	     	// these targets take only the package name as payload
	     	if(target.equals(StatusType.APP_UNINSTALL_TARGET) || target.equals(StatusType.APP_START_TARGET)
	     			 || target.equals(StatusType.APP_STOP_TARGET) || target.equals(StatusType.APP_ENABLE_TARGET)
	     			 || target.equals(StatusType.APP_DISABLE_TARGET)) {
	     		cResponse=send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(pkgName)), ContentFormat.TEXT, true));
	     	} else {
	     		cResponse=send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)), ContentFormat.TEXT, true));
	     	}
	     	
	     	DeviceInstallAppStatusBean deviceInstallAppStatusBean=new DeviceInstallAppStatusBean();
	     	// Looked up after the send by endpoint, task name, package name, version and target.
	     	// When the row is missing, failures are only logged.
	     	DeviceInstallAppStatus deviceInstallAppStatus=deviceInstallAppStatusBean.getStatus(clientEndpoint, dpName, pkgName, version, target);
	         
	     	if(cResponse==null) {
	     		if(deviceInstallAppStatus!=null){
	     			deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
	     			deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
	     			Date dt=new Date();
	     			deviceInstallAppStatus.setTsEnd(dt.getTime());    					
	     			deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
	     		}
	     		LOG.error("installApk() error: response null , devId="+clientEndpoint);
	     	}else if(cResponse.getCode() == ResponseCode.CHANGED) {
	         	// The begin-time update takes only the endpoint and task name, not the five fields
	         	// used in the lookup above.
	         	deviceInstallAppStatusBean.updateBeginTs(clientEndpoint,dpName);
	         	// These pkgName-only targets get no progress polling. An accepted write marks the
	         	// record, if there is one, successful at once, with begin and end set to the same
	         	// instant.
	         	if ((target.equals(StatusType.APP_UNINSTALL_TARGET) || target.equals(StatusType.APP_START_TARGET)
						 || target.equals(StatusType.APP_STOP_TARGET) || target.equals(StatusType.APP_ENABLE_TARGET)
						 || target.equals(StatusType.APP_DISABLE_TARGET)))
	         	{	    
	         		if(deviceInstallAppStatus!=null){
		         		deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
		         		deviceInstallAppStatus.setErrorCode(OtaCode.NO_ERROR);
		         		Date dt=new Date();
		         		deviceInstallAppStatus.setTsEnd(dt.getTime());	    
		         		deviceInstallAppStatus.setTsBegin(dt.getTime());
		         		deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
	         		}
	         	} else 
	         		isSuc=true;
	                 
	    	    LOG.info("installApk() is running , devId="+clientEndpoint);
		    }else if( cResponse.getCode() == ResponseCode.NOT_FOUND) {
		    	if(deviceInstallAppStatus!=null){
		     			deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
		     			deviceInstallAppStatus.setErrorCode(OtaCode.NOT_SUPPORT);
		     			Date dt=new Date();
		     			deviceInstallAppStatus.setTsEnd(dt.getTime());    					
		     			deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
		     	}
		     	LOG.error("installApk() error: get fail resp not support, devId="+clientEndpoint);
		    }else if( cResponse.getCode() == ResponseCode.SERVER_ERROR) {
		    	if(deviceInstallAppStatus!=null){
		     			deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
		     			deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
		     			Date dt=new Date();
		     			deviceInstallAppStatus.setTsEnd(dt.getTime());    					
		     			deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
		     	}
		     	LOG.error("installApk() error: get fail request timeout, devId="+clientEndpoint);
		    }else {
		    	if(deviceInstallAppStatus!=null){
		     			deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL); 
		     			deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
		     			Date dt=new Date();
		     			deviceInstallAppStatus.setTsEnd(dt.getTime());    					
		     			deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
		     	}
		     	LOG.error("installApk() error: get fail resp , devId="+clientEndpoint);
		    }
		     
	     	if(isSuc) {
	         	while(true) {
	             		DeviceInstallAppStatus deviceStatus=deviceInstallAppStatusBean.getStatus(clientEndpoint,dpName,pkgName, version,target);
	             	if(deviceStatus==null) {
	             		LOG.error("installApk() error , can't find deploy on db,  devId="+clientEndpoint);
	             		break;
	             	}
	             	int updstatus=deviceStatus.getStatus();
	             	// As in doDeployFile, polling continues only while the stored status is 0.
	             	if(updstatus!=0) {
	             		break;
	             	}
	             	
	             	
	             	Date nowDate=new Date();
	                Long nowTimeStamp=nowDate.getTime();
	                // This is 1000*60*15 = 900,000 ms, or 15 minutes. It is counted from
	                // beginTimeStamp, taken before acquire(), so waiting for an install permit uses up
	                // part of it.
	                if(nowTimeStamp-beginTimeStamp>1000*60*15) {
	                	 deviceInstallAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
	                	 deviceInstallAppStatus.setErrorCode(OtaCode.ERROR_DISCARD);
	    			     Date dt=new Date();
	     				 deviceInstallAppStatus.setTsEnd(dt.getTime()); 
	                     deviceInstallAppStatusBean.updateStatus(deviceInstallAppStatus);
	                     break;
	                }
	                
	                try {
	                     Thread.sleep(3000);
	                 } catch (Exception e) {
	                     e.printStackTrace();
	                 }
	           }		     	
        	 }
        }
        installSemaphore.release();
    }
    
    /**
     * Sends one plugin-setup value to a registered device and records the result straight from the
     * write's response, with no polling. A status row must already exist; without one, the permit
     * is released and nothing is sent.
     */
    @SuppressWarnings("unused")
	protected void doPluginsScheduleSetup(PluginsBatchScheduleContext pluginsBatchScheduleContext) {
		try {
			pluginsSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
		LOG.info("plugins() context=" + pluginsBatchScheduleContext.toString());
		String target = pluginsBatchScheduleContext.getTarget();
        String clientEndpoint = pluginsBatchScheduleContext.getEndpoint();
        String value = pluginsBatchScheduleContext.getValue();
        String taskname = pluginsBatchScheduleContext.getTaskname();
        
        Client client = getClientRegistry().get(clientEndpoint);
        LwM2mResponse cResponse = null;
        if (client != null) {
        	int rscId = Integer.valueOf(target.substring(target.lastIndexOf("/") + 1));
        	
        	IPluginsStatusBean pluginsStatusBean = new PluginsStatusBean();
        	PluginsStatus pluginsStatus = pluginsStatusBean.getStatus(clientEndpoint, taskname);
        	if(pluginsStatus==null){
            	LOG.error("[doPluginsScheduleSetup] getPluginsStatus is null");
            	pluginsSemaphore.release();
            	return ;
           	} 
        	Date bt = new Date();
        	// The row's single timestamp is first set to the send time and saved, then each branch
        	// below overwrites it with the completion time, so after the call it holds only the
        	// finish time.
        	pluginsStatus.setTs(bt.getTime());
        	pluginsStatusBean.updateStatus(pluginsStatus);
        	
        	// The value is written as plain text, exactly as the context holds it, with no JSON
        	// wrapping.
        	cResponse = send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(value)), ContentFormat.TEXT, true));
        	
        	if (cResponse == null) {
        		pluginsStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
	     		pluginsStatus.setErrorcode(OtaCode.ERROR_REQUEST_TIMEOUT);
	     		Date dt = new Date();
	     		pluginsStatus.setTs(dt.getTime());
	     		pluginsStatusBean.updateStatus(pluginsStatus);
	     		LOG.error("[doPluginsScheduleSetup] error: response null , devId=" + clientEndpoint);
        	} else if (cResponse.getCode() == ResponseCode.CHANGED) {
        		 pluginsStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
        		 pluginsStatus.setErrorcode(OtaCode.NO_ERROR);
	             Date dt=new Date();
	             pluginsStatus.setTs(dt.getTime());
	             pluginsStatusBean.updateStatus(pluginsStatus);
	             LOG.info("[doPluginsScheduleSetup] is success , devId=" + clientEndpoint+","+ "taskname=" + taskname);
        	} else if( cResponse.getCode() == ResponseCode.NOT_FOUND) {
        		pluginsStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		pluginsStatus.setErrorcode(OtaCode.NOT_SUPPORT);
        		Date dt = new Date();
        		pluginsStatus.setTs(dt.getTime());
        		pluginsStatusBean.updateStatus(pluginsStatus);
		     	LOG.error("[doPluginsScheduleSetup] error: get fail resp not support, devId=" + clientEndpoint);
        	} else if(cResponse.getCode() == ResponseCode.SERVER_ERROR) {
        		pluginsStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		pluginsStatus.setErrorcode(OtaCode.ERROR_REQUEST_TIMEOUT);
        		Date dt=new Date();
        		pluginsStatus.setTs(dt.getTime());
        		pluginsStatusBean.updateStatus(pluginsStatus);
        		LOG.error("doPluginsScheduleSetup] error: get fail request timeout, devId=" + clientEndpoint);
        	} else {
        		pluginsStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		pluginsStatus.setErrorcode(OtaCode.ERROR_INITIAL_PHASE);
        		Date dt=new Date();
        		pluginsStatus.setTs(dt.getTime());
        		pluginsStatusBean.updateStatus(pluginsStatus);
        		LOG.error("[doPluginsScheduleSetup] error: get fail resp , devId=" + clientEndpoint);
        	}
        }
        pluginsSemaphore.release();
    }
    
    /**
     * Sends an exec value as plain text to a registered device and stores the begin time, the
     * result and the end time, all decided by the write's response alone. A missing status row
     * stops the job before anything is sent, and the permit is released.
     */
    protected void doExec(ExecContext execContext) {
        try {
			execSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
		
		LOG.info("exec() context="+execContext.toString());
		
		String target = execContext.getTarget();
	    String clientEndpoint = execContext.getEndpoint();
	    String taskName = execContext.getTaskName();
	    String value = execContext.getValue();
	    
	    Client client = getClientRegistry().get(clientEndpoint);
	    
	    LwM2mResponse cResponse = null;
	    if (client != null) {
	    	int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/") + 1));
	    	
        	IDeviceExecStatusBean deviceExecStatusBean = new DeviceExecStatusBean();
        	DeviceExecStatus deviceExecStatus = deviceExecStatusBean.getStatus(clientEndpoint, taskName, target);
        	if(deviceExecStatus==null){
            	LOG.error("[doexec] getDeviceExecStatus is null");
            	execSemaphore.release();
            	return ;
           	} 
        	Date bt = new Date();
        	// Saved before the send, so the row already holds a start time while the blocking call
        	// is in flight.
        	deviceExecStatus.setTsBegin(bt.getTime());
        	deviceExecStatusBean.updateStatus(deviceExecStatus);
        	
        	cResponse = send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(value)), ContentFormat.TEXT, true));

        	if (cResponse == null) {
        		deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		deviceExecStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
        		Date dt = new Date();
        		deviceExecStatus.setTsEnd(dt.getTime());
        		deviceExecStatusBean.updateStatus(deviceExecStatus);
        		LOG.error("[doexec] error: response null , devId=" + clientEndpoint);
        	} else if(cResponse.getCode() == ResponseCode.CHANGED) {
        		deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
        		deviceExecStatus.setErrorCode(OtaCode.NO_ERROR);
        		Date dt = new Date();
        		deviceExecStatus.setTsEnd(dt.getTime());
        		deviceExecStatusBean.updateStatus(deviceExecStatus);
        	} else if( cResponse.getCode() == ResponseCode.NOT_FOUND) {
        		deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		deviceExecStatus.setErrorCode(OtaCode.NOT_SUPPORT);
        		Date dt = new Date();
        		deviceExecStatus.setTsEnd(dt.getTime());
        		deviceExecStatusBean.updateStatus(deviceExecStatus);
        		LOG.error("[doexec] error: get fail resp not support, devId=" + clientEndpoint);
        	} else if( cResponse.getCode() == ResponseCode.SERVER_ERROR) {
        		deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		deviceExecStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
        		Date dt = new Date();
        		deviceExecStatus.setTsEnd(dt.getTime());
        		deviceExecStatusBean.updateStatus(deviceExecStatus);
        		LOG.error("[doexec] error: get fail request timeout, devId=" + clientEndpoint);
        	} else {
        		deviceExecStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		deviceExecStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
        		Date dt = new Date();
        		deviceExecStatus.setTsEnd(dt.getTime());
        		deviceExecStatusBean.updateStatus(deviceExecStatus);
        		LOG.error("[doexec] error: get fail resp , devId=" + clientEndpoint);
        	}
	    }
	    execSemaphore.release();
    }
    
    /**
     * Same flow as doExec, but the payload is JSON holding the job's type as "appname", its
     * function ID as "funcid" and its value as "param". The status row is found by five fields:
     * endpoint, task name, target, type and function ID.
     */
    protected void doSolutionApp(SolutionAppContext solutionAppContext) {
        try {
			solutionAppSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ;
		}
		
		LOG.info("doSolutionApp() context="+solutionAppContext.toString());
		
		String target = solutionAppContext.getTarget();
	    String clientEndpoint = solutionAppContext.getEndpoint();
	    String taskName = solutionAppContext.getTaskName();
	    String value = solutionAppContext.getValue();
	    
	    Client client = getClientRegistry().get(clientEndpoint);
	    String type = solutionAppContext.getType();
	    String funcId = solutionAppContext.getFuncId();
	    
	    LwM2mResponse cResponse = null;
	    if (client != null) {
	    	int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/") + 1));
	    	
        	ISolutionAppStatusBean solutionAppStatusBean = new SolutionAppStatusBean();
        	SolutionAppStatus solutionAppStatus = solutionAppStatusBean.getStatus(clientEndpoint, taskName, target, type, funcId);
        	if(solutionAppStatus==null){
            	LOG.error("[doSolutionApp] getSolutionAppStatus is null");
            	solutionAppSemaphore.release();
            	return ;
           	} 
        	Date bt = new Date();
        	solutionAppStatus.setTsBegin(bt.getTime());
        	solutionAppStatusBean.updateStatus(solutionAppStatus);
        	JSONObject content = new JSONObject();
        	content.put("appname", type);
        	content.put("funcid", funcId);
        	content.put("param", value);
        	cResponse = send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content.toString())), ContentFormat.TEXT, true));

        	if (cResponse == null) {
        		solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		solutionAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
        		Date dt = new Date();
        		solutionAppStatus.setTsEnd(dt.getTime());
        		solutionAppStatusBean.updateStatus(solutionAppStatus);
        		LOG.error("[doSolutionApp] error: response null , devId=" + clientEndpoint);
        	} else if(cResponse.getCode() == ResponseCode.CHANGED) {
        		solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_SUCCESS);
        		solutionAppStatus.setErrorCode(OtaCode.NO_ERROR);
        		Date dt = new Date();
        		solutionAppStatus.setTsEnd(dt.getTime());
        		solutionAppStatusBean.updateStatus(solutionAppStatus);
        	} else if( cResponse.getCode() == ResponseCode.NOT_FOUND) {
        		solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		solutionAppStatus.setErrorCode(OtaCode.NOT_SUPPORT);
        		Date dt = new Date();
        		solutionAppStatus.setTsEnd(dt.getTime());
        		solutionAppStatusBean.updateStatus(solutionAppStatus);
        		LOG.error("[doSolutionApp] error: get fail resp not support, devId=" + clientEndpoint);
        	} else if( cResponse.getCode() == ResponseCode.SERVER_ERROR) {
        		solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		solutionAppStatus.setErrorCode(OtaCode.ERROR_REQUEST_TIMEOUT);
        		Date dt = new Date();
        		solutionAppStatus.setTsEnd(dt.getTime());
        		solutionAppStatusBean.updateStatus(solutionAppStatus);
        		LOG.error("[doSolutionApp] error: get fail request timeout, devId=" + clientEndpoint);
        	} else {
        		solutionAppStatus.setStatus(OtaCode.OTA_UPDATE_STATUS_FAIL);
        		solutionAppStatus.setErrorCode(OtaCode.ERROR_INITIAL_PHASE);
        		Date dt = new Date();
        		solutionAppStatus.setTsEnd(dt.getTime());
        		solutionAppStatusBean.updateStatus(solutionAppStatus);
        		LOG.error("[doSolutionApp] error: get fail resp , devId=" + clientEndpoint);
        	}
	    }
	    solutionAppSemaphore.release();
    }
    
    /**
     * Sends one firmware deploy job (task name, comment, version, image URL and product name) to a
     * registered device. Failures are stored through the bean's seven-argument updateStatus. An
     * accepted write sets the begin time, and the row's upd status is then polled every 5000 ms
     * while it is 0, for at most an hour counted from method entry.
     */
    protected void doDeploy(DeployContext dpContext) {
        Boolean isSuc = false;
        Date beginDate = new Date();
        Long beginTimeStamp = beginDate.getTime();
        try {
            deploySemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return ;
        }
        
        LOG.info("doDeploy() context="+dpContext.toString());
        
        String clientEndpoint=dpContext.getEndpoint();
        String dpname= dpContext.getName();
        String comment=dpContext.getComment();
        String version=dpContext.getVersion();
        String bspUrl=dpContext.getBspUrl();
        String target=dpContext.getTarget();
        String boardname=dpContext.getBoardname();
        String type=dpContext.getType();
        Client client=getClientRegistry().get(clientEndpoint);
        
        LwM2mResponse cResponse=null;
        // Created before the registry check, but used only when the device is registered.
        IDeviceUpgradeStatusBean upbean=new DeviceUpgradeStatusBean();  
        if(client != null){
            JSONObject jsonObj=new JSONObject();
            jsonObj.put("dpname", dpname);
            jsonObj.put("dpcomment", comment);
            jsonObj.put("version", version);
            jsonObj.put("bspimageurl", bspUrl);
            jsonObj.put("productname", boardname);
            if(bspUrl.startsWith("s3")) {
            		jsonObj.put(MSGBODYITEM, getBlobInfo());
            }
            
            String content=jsonObj.toString();
            int rscId=Integer.valueOf(target.substring(target.lastIndexOf("/")+1));

            cResponse = send(client, new WriteRequest(target, new LwM2mResource(rscId, Value.newStringValue(content)), ContentFormat.TEXT, true));
	         if(cResponse == null) {
	         	    LOG.error("doDeploy() error: response null , devId="+clientEndpoint);
	         		upbean.updateStatus(clientEndpoint, dpname, type, version, 0, 1, OtaCode.ERROR_REQUEST_TIMEOUT);
	         } else if(cResponse.getCode() == ResponseCode.CHANGED) {
	             isSuc=true;
	             upbean.updateBeginTs(clientEndpoint, dpname, type, version);
	         } else {
	             // Unlike the other job kinds, every non-CHANGED code here, NOT_FOUND and
	             // SERVER_ERROR included, is stored as ERROR_INITIAL_PHASE.
	             LOG.error("doDeploy() error: get fail resp , devId="+clientEndpoint); 
	             upbean.updateStatus(clientEndpoint, dpname, type, version, 0, 1, OtaCode.ERROR_INITIAL_PHASE);
	         }
	        
            if(isSuc) {
	            while(true) {
	                // The row is read by endpoint, task name, type and version, and its upd status
	                // field is what the loop watches.
	                DeviceUpgradeStatus deviceStatus=upbean.getStatus(clientEndpoint,dpname,type, version);
	                if(deviceStatus==null)
	                {
	                    LOG.error("doDeploy() error , can't find deploy on db,  devId="+clientEndpoint);
	                    break;
	                }
	                int updstatus=deviceStatus.getUpdstatus();
	                if(updstatus!=0) {
	                    break;
	                }
	                
	                
	                Date nowDate=new Date();
	                Long nowTimeStamp=nowDate.getTime();
	                // 1000*60*60 = 3,600,000 ms, counted from beginTimeStamp, which is taken
	                // before acquire(). A job that waited 20 minutes for one of the 4 default
	                // permits therefore has about 40 minutes left.
	                if(nowTimeStamp-beginTimeStamp>1000*60*60) {
	                    upbean.updateStatus(clientEndpoint, dpname, type, version, 0,1, OtaCode.ERROR_DISCARD);
	                    break;
	                }
	                
	                try {
	                    // A 5000 ms interval, so about 720 reads fill the full hour.
	                    Thread.sleep(5000);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
            }
        }
       
        deploySemaphore.release();
    }


	/**
	 * Connects to the given broker and uses default registries.
	 */
	public FenverenServer(InetSocketAddress brokerAddress, String endpointID, String applicationID) {
		this(brokerAddress, null, null, endpointID, applicationID);
	}
		
	/**
	 * Uses the given registries, with defaults for any that are null, and the broker at localhost
	 * on PORT.
	 */
	public FenverenServer(ClientRegistry clientRegistry, ObservationRegistry observationRegistry, String endpointID, String applicationID) {
		this(new InetSocketAddress("localhost", PORT), clientRegistry, observationRegistry, endpointID, applicationID);
	}
	
	/**
	 * Main constructor. It sets up the registries, the MQTT wrapper and its resources, the
	 * heartbeat maintainer and the request sender, then reads server.conf and builds the seven
	 * queue, pool and semaphore sets. It creates the pools but not the dispatchers; each schedule
	 * method has to be called before its queue is drained.
	 */
	public FenverenServer(InetSocketAddress brokerAddress, ClientRegistry clientRegistry, ObservationRegistry observationRegistry, String endpointID, String applicationID) {
	    // Defaults for pool sizes and queue capacities; each one is replaced by its key in
	    // server.conf when that key is present.
	    int appInstThreads=20;
	    int pluginsSetupThreads=10;
	    int bspInstThreads=4;
	    int wdInstThreads=10;
	    int execInstThreads=10;
	    int fileInstThreads=10;
	    int solutionAppThreads=10;
	    int wdInstQueue=10000;
	    int appInstQueue=10000;
	    int bspInstQueue=10000;
	    int pluginsSetupQueue=3000;
	    int execInstQueue=10000;
	    int fileInstQueue=10000;
	    int solutionAppInstQueue=10000;
		// Throws when the broker address is null. The constructors that take no address pass
		// localhost on PORT instead.
		Validate.notNull(brokerAddress, "IP address cannot be null");
		this.endpointID = endpointID;
		this.applicationID = applicationID;
		
		if (clientRegistry == null) {
			this.clientRegistry = new ClientRegistryAdvImpl();
		} else {
			this.clientRegistry = clientRegistry;
		}
		
		if (observationRegistry == null) {
			this.observationRegistry = new ObservationRegistryImpl();
		} else {
		    this.observationRegistry = observationRegistry;
		}
		
		// The listener acts only on unregistration, cancelling the departing client's observations
		// in the observation registry.
		this.clientRegistry.addListener(new ClientRegistryListener() {
			@Override
			public void registered(Client client) {
			}

			@Override
			public void updated(Client clientUpdated) {
			}

			@Override
			public void unregistered(Client client) {
				FenverenServer.this.observationRegistry.cancelObservations(client);
			}
		});
		
		// The wrapper is created here but not connected; start() connects it. The registration and
		// heartbeat resources get the same client registry that the do methods use to look up
		// devices.
		mqttClient = new MQTTWrapper(brokerAddress, this.endpointID);
		mqttClient.add(new RegisterResource(this.clientRegistry));
		mqttClient.add(new DeploystatusResource());
		
		mqttClient.add(new AutoReportResource());
		
		mqttClient.add(new HeartBeatResource(this.clientRegistry));
		// A shared maintainer bound to this registry. Before its thread starts, its map is seeded
		// with each device the bean returns for status true, keyed by endpoint, with the current
		// epoch milliseconds as a string.
		Maintain maintain = Maintain.getInstance(this.clientRegistry);
		ConcurrentHashMap<String, String> hbMaintainMap = maintain.getMaintainMap();
		ClientDeviceBean clientDeviceBean = new ClientDeviceBean();
		ClientDevice[] clientDevices = clientDeviceBean.getClientDeviceByStatus(true);
		for(int i=0; i<clientDevices.length; i++) {
			Date dt = new Date();
			Long temp = dt.getTime();
			hbMaintainMap.put(clientDevices[i].getEndpoint(), String.valueOf(temp));
		}
		maintain.setMaintainMap(hbMaintainMap);
		new Thread(maintain).start();
		
		// Built with the observation registry. Its MQTT client and receiver are set later, in
		// start().
		requestSender = new MQTTLwM2mRequestSender(endpointID, applicationID, this.observationRegistry);
		
		
		Properties properties = new Properties();
		FileInputStream in = null;
		// server.conf is opened relative to the process working directory. A missing or unreadable
		// file is caught as an IOException and the defaults stay, but a value that is not an
		// integer makes parseInt throw NumberFormatException out of the constructor.
		try {
			in = new FileInputStream("server.conf");
			properties.load(in);
			if(properties.getProperty("APP_INST_THREADS")!=null)
			{
				appInstThreads=Integer.parseInt(properties.getProperty("APP_INST_THREADS"));
			}
			if(properties.getProperty("PLUGINS_SETUP_THREADS")!=null)
			{
				pluginsSetupThreads=Integer.parseInt(properties.getProperty("PLUGINS_SETUP_THREADS"));
			}
			if(properties.getProperty("BSP_INST_THREADS")!=null)
			{
				bspInstThreads=Integer.parseInt(properties.getProperty("BSP_INST_THREADS"));
			}
			if(properties.getProperty("WD_INST_THREADS")!=null)
			{
				wdInstThreads=Integer.parseInt(properties.getProperty("WD_INST_THREADS"));
			}
			if(properties.getProperty("EXEC_INST_THREADS")!=null)
			{
				execInstThreads=Integer.parseInt(properties.getProperty("EXEC_INST_THREADS"));
			}
			if(properties.getProperty("FILE_INST_THREADS")!=null) {
				fileInstThreads=Integer.parseInt(properties.getProperty("FILE_INST_THREADS"));
			}
			if(properties.getProperty("SOLUTION_APP_THREADS")!=null) {
				solutionAppThreads=Integer.parseInt(properties.getProperty("SOLUTION_APP_THREADS"));
			}
			if(properties.getProperty("APP_INST_QUEUE")!=null)
			{
				appInstQueue=Integer.parseInt(properties.getProperty("APP_INST_QUEUE"));
			}
			if(properties.getProperty("PLUGINS_SETUP_QUEUE")!=null)
			{
				pluginsSetupQueue=Integer.parseInt(properties.getProperty("PLUGINS_SETUP_QUEUE"));
			}
			if(properties.getProperty("BSP_INST_QUEUE")!=null)
			{
				bspInstQueue=Integer.parseInt(properties.getProperty("BSP_INST_QUEUE"));
			}
			if(properties.getProperty("WD_INST_QUEUE")!=null)
			{
				wdInstQueue=Integer.parseInt(properties.getProperty("WD_INST_QUEUE"));
			}
			if(properties.getProperty("EXEC_INST_QUEUE")!=null)
			{
				execInstQueue=Integer.parseInt(properties.getProperty("EXEC_INST_QUEUE"));
			}
			if(properties.getProperty("FILE_INST_QUEUE")!=null) {
				fileInstQueue=Integer.parseInt(properties.getProperty("FILE_INST_QUEUE"));
			}
			if(properties.getProperty("SOLUTION_APP_QUEUE")!=null) {
				solutionAppInstQueue=Integer.parseInt(properties.getProperty("SOLUTION_APP_QUEUE"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Queues, pools and semaphores are built after the file is read. Each pool gets one thread
		// more than its semaphore has permits; with BSP_INST_THREADS=4 the deploy pool has 5
		// threads and 4 permits. A capacity below 1 makes the ArrayBlockingQueue constructor throw
		// IllegalArgumentException.
		deployQueue = new ArrayBlockingQueue<DeployContext>(bspInstQueue);
		deployExecutor = Executors.newFixedThreadPool(bspInstThreads + 1);
        // With 0 permits, the dispatcher's availablePermits check never passes, so it keeps
        // sleeping and rechecking without handing any job over.
        deploySemaphore = new Semaphore(bspInstThreads);
        
        pluginsbatchScheduleQueue = new ArrayBlockingQueue<PluginsBatchScheduleContext>(pluginsSetupQueue);
        pluginsExecutor = Executors.newFixedThreadPool(pluginsSetupThreads + 1);
        pluginsSemaphore = new Semaphore(pluginsSetupThreads);
        
        installApkQueue = new ArrayBlockingQueue<InstallApkContext>(appInstQueue);
        installExecutor = Executors.newFixedThreadPool(appInstThreads + 1);
        installSemaphore = new Semaphore(appInstThreads);
        
        // Assigns the static queue, replacing the one that every instance's getter and work-order
        // dispatcher read.
        workorderQueue = new ArrayBlockingQueue<List<WorkorderContext>>(wdInstQueue);
        wdExecutor = Executors.newFixedThreadPool(wdInstThreads + 1);
        wdSemaphore = new Semaphore(wdInstThreads);
        
        execQueue = new ArrayBlockingQueue<ExecContext>(execInstQueue);
        execExecutor = Executors.newFixedThreadPool(execInstThreads + 1);
        execSemaphore = new Semaphore(execInstThreads);
        
        deployFileQueue = new ArrayBlockingQueue<DeployFileContext>(fileInstQueue);
        deployFileExecutor = Executors.newFixedThreadPool(fileInstThreads + 1);
        deployFileSemaphore = new Semaphore(fileInstThreads);
        
        solutionAppQueue = new ArrayBlockingQueue<SolutionAppContext>(solutionAppInstQueue);
        solutionAppExecutor = Executors.newFixedThreadPool(solutionAppThreads + 1);
        solutionAppSemaphore = new Semaphore(solutionAppThreads);
	}

	/**
	 * Loads the object models, then connects to the broker. Only if the connection succeeds does
	 * it install the message receiver, wire the request sender and subscribe. If the connection
	 * fails it returns early: the receiver stays unset, nothing is subscribed and a default
	 * registry is not started.
	 */
	@Override
	public void start() {
		// Models are read from a "models" directory under the JVM's user.dir property, the working
		// directory at startup.
		String modelPath = System.getProperty("user.dir") + "/models";
		File file = new File(modelPath);
		Resources.load(file);
		
		isConnected = mqttClient.start();
		if(!isConnected) {
			LOG.error("can't connect the mqtt broker");
			return;
		}
		
		// A single receiver instance is shared by the MQTT client's callback and the request
		// sender.
		callback = new MqttV3MessageReceiver(mqttClient);
		mqttClient.setCallBack(callback);
		requestSender.setMqttV3MessageReceiver(callback);
		requestSender.setMqttClient(mqttClient);
		
		StringBuilder sb = new StringBuilder(20);
		// The filter is "LWM/+/+/<endpointID>/<applicationID>/#". With endpointID "srv" and
		// applicationID "app" it becomes "LWM/+/+/srv/app/#": any two levels after "LWM", then
		// these IDs, then any deeper levels. The 20 is only the builder's starting capacity, and
		// it grows as needed.
		sb.append("LWM/+/+/").append(endpointID).append("/").append(applicationID).append("/#");
		mqttClient.subscribe(sb.toString(), QOS);
		
		
		// Only a registry of the default advanced type, or a subclass, is started here and stopped
		// in stop() and destroy(); a registry of any other type is not started or stopped by this
		// class.
		if (clientRegistry instanceof ClientRegistryAdvImpl) {
			((ClientRegistryAdvImpl) clientRegistry).start();
		}
	}

	/**
	 * Stops the MQTT client only when start() connected it, then stops a default-type registry.
	 */
	@Override
	public void stop() {
		if (isConnected)
			mqttClient.stop();
		if (clientRegistry instanceof ClientRegistryAdvImpl) {
			((ClientRegistryAdvImpl) clientRegistry).stop();
		}
	}

	/**
	 * Destroys the MQTT client without checking isConnected, then stops a default-type registry as
	 * stop() does.
	 */
	@Override
	public void destroy() {
		mqttClient.destroy();
		
		if (clientRegistry instanceof ClientRegistryAdvImpl) {
			((ClientRegistryAdvImpl) clientRegistry).stop();
		}
	}

	@Override
	public ClientRegistry getClientRegistry() {
		return clientRegistry;	
	}

	@Override
	public ObservationRegistry getObservationRegistry() {
		return observationRegistry;
	}

	/**
	 * Returns null, since this class holds no security registry; callers have to handle the null.
	 */
	@Override
	public SecurityRegistry getSecurityRegistry() {
		return null;
	}

	/**
	 * Blocking send delegated to the request sender. The do methods treat a null result as a
	 * timeout.
	 */
	@Override
	public <T extends LwM2mResponse> T send(Client destination, DownlinkRequest<T> request) {
		return requestSender.send(destination, request);
	}

	/**
	 * Callback variant, also delegated: the response or the error goes to the given consumers
	 * instead of being returned.
	 */
	@Override
	public <T extends LwM2mResponse> void send(Client destination, DownlinkRequest<T> request, ResponseConsumer<T> responseCallback,
			ExceptionConsumer errorCallback) {
		requestSender.send(destination, request, responseCallback, errorCallback);
		
	}

}
