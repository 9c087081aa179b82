/*
 * Keeps the server's device registry in the database instead of in memory, converting between
 * Client objects and ClientDevice rows on every call. Registration either refreshes an existing
 * row for the endpoint, then queues its pending work orders, or inserts a new row in the "default"
 * group. Registration and deregistration each record an event row, notify the registered listeners
 * and push a status report over the websocket registry. updateClient changes only the fields an
 * update carries. A single-thread scheduler is started and stopped through the Startable and
 * Stoppable contract.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.bean.DeviceGroupBean;
import com.telvolia.mdm.dbmger.bean.EventMsgBean;
import com.telvolia.mdm.dbmger.bean.WorkorderStatusBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.entity.DeviceGroup;
import com.telvolia.mdm.dbmger.entity.EventMsg;
import com.telvolia.mdm.dbmger.entity.WorkorderStatus;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.telvolia.mdm.dbmger.intf.IDeviceGroupBean;
import com.telvolia.mdm.dbmger.intf.IEventMsgBean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import fenveren.server.mqtt.FenverenServer;

import org.eclipse.leshan.LinkObject;
import org.eclipse.leshan.core.request.BindingMode;
import org.eclipse.leshan.server.Startable;
import org.eclipse.leshan.server.Stoppable;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientRegistryListener;
import org.eclipse.leshan.server.client.ClientUpdate;
import org.eclipse.fenveren.standalone.servlet.constant.EventMsgType;
import org.eclipse.fenveren.standalone.servlet.constant.StatusType;
import org.eclipse.fenveren.standalone.utils.OtaCode;
import org.eclipse.fenveren.standalone.utils.WebsocketRegistry;
import org.eclipse.fenveren.standalone.utils.WorkorderContext;
import org.eclipse.leshan.util.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRegistryAdvImpl implements ClientRegistry, Startable, Stoppable {
	/**
	 * Shared by every instance.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ClientRegistryAdvImpl.class);
    /**
     * Copy-on-write, so the notify loops iterate over a snapshot while addListener or
     * removeListener run on other threads.
     */
    private final List<ClientRegistryListener> listeners = new CopyOnWriteArrayList<ClientRegistryListener>();
    /**
     * Captured once when the registry is constructed; later changes behind the static getter are
     * not seen here.
     */
    private WebsocketRegistry websocketRegistry = AutoReportResource.getWebsocketRegistry();
    /**
     * Static, so one limit applies to every registry in the JVM; registerClient compares it with
     * the count of rows that are currently online.
     */
    private static int maxAgent = 50;
    
    /**
     * Takes effect on the next registerClient call; it does not remove devices that are already
     * online.
     */
    public static void setMaxAgent(int max)
	{
    	maxAgent = max;
	}
	
	public static int getMaxAgent()
	{
		return maxAgent;
	}
	
	
	/**
	 * Maps the six binding modes to the integers 0 to 5 stored in the ClientDevice row, for
	 * example UQ gives 1; any other constant gives -1. A null argument throws NullPointerException
	 * because Java cannot switch on a null enum.
	 */
	private int bindModeToInt(BindingMode bMode)
	{
		int iMode = -1;
		
		switch(bMode)
		{
			case U:
				iMode = 0;
				break;
			case UQ:
				iMode = 1;
				break;
			case S:
				iMode = 2;
				break;
			case SQ:
				iMode = 3;
				break;
			case US:
				iMode = 4;
				break;
			case UQS:
				iMode = 5;
				break;
		}
		return iMode;
	}
	
	/**
	 * Inverse of bindModeToInt for 0 to 5, so bindModeToEnum(bindModeToInt(SQ)) gives SQ. Any
	 * other value falls back to U, so a stored -1 or 7 comes back as U.
	 */
	private BindingMode bindModeToEnum(int iMode)
	{
		BindingMode bMode = BindingMode.U;
		
		switch(iMode)
			{
			case 0:
				bMode = BindingMode.U;
				break;
			case 1:
				bMode = BindingMode.UQ;
				break;
			case 2:
				bMode = BindingMode.S;
				break;
			case 3:
				bMode = BindingMode.SQ;
				break;
			case 4:
				bMode = BindingMode.US;
				break;
			case 5:
				bMode = BindingMode.UQS;
				break;
			}
		return bMode;
	}
	
	
	
	/**
	 * Rebuilds a Client from a stored row: the object links are parsed from their JSON text, and
	 * the integer binding mode is mapped back to its enum. Fields the Client constructor does not
	 * take are then set one by one.
	 */
	public Client device2Client(ClientDevice device) 
    {
		LinkObject[] objectLinks = null;
		Gson gson = new Gson();
		String strObjLinks = device.getObjectLinks();
		int intBindMode = device.getBindingMode();
		String boardName = device.getBoardName();
		// Reverses the Gson.toJson call made when the row was written, so both sides must keep
		// using the LinkObject array shape.
		objectLinks = gson.fromJson(strObjLinks,LinkObject[].class);
		
		
		BindingMode bindingMode = bindModeToEnum(intBindMode);
        Client client = new Client(device.getRegistrationId(), device.getEndpoint(), device.getAddress(), device.getPort(),
                device.getLwM2mVersion(),Long.valueOf(device.getLifeTimeInSec()), device.getSmsNumber(),bindingMode,
                objectLinks,device.getRegistrationEndpointAddress(),device.getRegistrationDate(),device.getLastUpdate(),
                device.getDevName());
        // These values are set after construction because the constructor has no parameters for
        // them.
        client.setApplicationID(device.getApplicationID());
        client.setOrganizationID(device.getOrganizationID());
        client.setIsOnline(device.getIsOnline());
        client.setBoardName(boardName);
        client.setOs(device.getOs());
        return client;
		
	}
	
	/**
	 * Builds a fresh row for a client seen for the first time. The id and endpoint go into the
	 * constructor, and every other field is copied, including the hardware, software and device
	 * status values.
	 */
	private ClientDevice client2Device(Client client){
		ClientDevice device;
		String objectLinks = null;
		int bindingMode = bindModeToInt(client.getBindingMode());
		
		Gson gson = new Gson();
		objectLinks = gson.toJson(client.getObjectLinks());
		device = new ClientDevice(client.getRegistrationId(), client.getEndpoint());
		device.setRegistrationDate(client.getRegistrationDate());
		device.setAddress(client.getAddress());
		device.setPort(client.getPort());
		device.setRegistrationEndpointAddress(client.getRegistrationEndpointAddress());
		device.setLifeTimeInSec(client.getLifeTimeInSec());
		device.setSmsNumber(client.getSmsNumber());
		device.setLwM2mVersion(client.getLwM2mVersion());
		device.setBindingMode(bindingMode);
		device.setObjectLinks(objectLinks);
		device.setRootPath(client.getRootPath());
		device.setLastUpdate(client.getLastUpdate());
		device.setOrganizationID(client.getOrganizationID());
		device.setApplicationID(client.getApplicationID());
		device.setIsOnline(client.getIsOnline());
		device.setDevName(client.getDevName());
		device.setBoardName(client.getBoardName());
		device.setOs(client.getOs());
		device.setHardwarestatus(client.getHardwarestatus());
		device.setSoftwarestatus(client.getSoftwarestatus());
		device.setDeviceStatus(client.getDevicestatus());
		return device;
	}
		

    /**
     * Registered listeners are called in the order they were added, from registerClient,
     * updateClient and both deregister methods.
     */
    public void addListener(ClientRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ClientRegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads every device row from the database on each call and converts it, so the result is a
     * snapshot rather than a live view. Offline devices are included.
     */
    public Collection<Client> allClients() {
    	
    	Collection<Client> clients = new ArrayList<Client>();
    	IClientDeviceBean devBean = new ClientDeviceBean();
    	ClientDevice devices[] = devBean.getClientDeviceAll();
    	
    	
    	for(ClientDevice dev : devices)
    	{
    		Client client =device2Client(dev);
    		clients.add(client);
    	}
    	
        // Wrapped read-only, so callers cannot add to or remove from the snapshot.
        return Collections.unmodifiableCollection(clients);
    }

    /**
     * A null endpoint returns null without touching the database.
     */
    public Client get(String endpoint) {
        return findByEndpoint(endpoint);
    }

    /**
     * Returns false only when the online limit is reached, and then nothing is written. Otherwise
     * the row is created or refreshed, a registration event is stored, listeners are notified and
     * an online report is sent, and the method returns true.
     */
    public boolean registerClient(Client client) {
        Validate.notNull(client);
        LOG.info("Registering new client: {}", client);
        String endpoint = client.getEndpoint();
        
        String pkgname = "connect";
        String funcid = "register";
        long count = 0;
        boolean isExist = false;
        IClientDeviceBean devBean = new ClientDeviceBean();
        IDeviceGroupBean groupBean = new DeviceGroupBean();
        DeviceGroup group = null;
        
        // The count covers every row marked online, including a row for this same endpoint if it
        // was never marked offline. With maxAgent 50, 49 online rows let the call through, but 50
        // refuse it.
        count = devBean.getOnlineClientDeviceCount();
        if(count >= getMaxAgent() ){
        	LOG.error("quantity in excess of permit");
        	return false;
        }
        
        
        // The endpoint is the lookup key here, so a device that comes back with a new registration
        // id reuses its old row.
        ClientDevice deviceCheck = devBean.getClientDeviceByEp(endpoint);
        if (deviceCheck != null) {
        	String objectLinks = null;
    		// Same conversions as client2Device, but applied to the existing entity so the row
    		// keeps its identity and its group memberships.
    		int bindingMode = bindModeToInt(client.getBindingMode());
    		Gson gson = new Gson();
    		objectLinks = gson.toJson(client.getObjectLinks());
        	
        	
        	deviceCheck.setRegistrationDate(client.getRegistrationDate());
        	deviceCheck.setAddress(client.getAddress());
        	deviceCheck.setPort(client.getPort());
        	deviceCheck.setRegistrationEndpointAddress(client.getRegistrationEndpointAddress());
        	deviceCheck.setLifeTimeInSec(client.getLifeTimeInSec());
        	deviceCheck.setSmsNumber(client.getSmsNumber());
        	deviceCheck.setLwM2mVersion(client.getLwM2mVersion());
        	deviceCheck.setBindingMode(bindingMode);
        	deviceCheck.setObjectLinks(objectLinks);
        	deviceCheck.setRootPath(client.getRootPath());
        	deviceCheck.setLastUpdate(client.getLastUpdate());
        	deviceCheck.setOrganizationID(client.getOrganizationID());
        	deviceCheck.setApplicationID(client.getApplicationID());
        	deviceCheck.setIsOnline(client.getIsOnline());
        	// The registration id is overwritten because later update and deregister calls look
        	// the row up by it.
        	deviceCheck.setRegistrationId(client.getRegistrationId());
        	deviceCheck.setBoardName(client.getBoardName());
        	deviceCheck.setDevName(client.getDevName());
        	deviceCheck.setOs(client.getOs());
        	deviceCheck.setHardwarestatus(client.getHardwarestatus());
        	deviceCheck.setDeviceStatus(client.getDevicestatus());
        	deviceCheck.setSoftwarestatus(client.getSoftwarestatus());
        	devBean.updateClientDevice(deviceCheck);
        	
        	// re-queue work orders that were waiting while the device was offline
        	WorkorderStatusBean workorderStatusBean = new WorkorderStatusBean();
        	// Only work orders in the waiting state that were marked with the device-offline error
        	// are picked up again.
        	List<WorkorderStatus> waitingStatuses = workorderStatusBean.getStatusByDevIdAndIsSupOffline(endpoint,OtaCode.OTA_UPDATE_STATUS_WAITING,OtaCode.ERROR_DEVICE_OFFLINE); 
        	if(waitingStatuses != null){
        		// One batch per registration. Install-target contexts go first, then kiosk-target,
        		// then all others, each group keeping its query order. For example, statuses in
        		// the order other, install, kiosk are queued as install, kiosk, other.
        		List<WorkorderContext> wdInstallContextList = new CopyOnWriteArrayList<WorkorderContext>();
        		List<WorkorderContext> wdKioskContextList = new CopyOnWriteArrayList<WorkorderContext>();
        		List<WorkorderContext> wdOtherContextList = new CopyOnWriteArrayList<WorkorderContext>();
        		for(WorkorderStatus status : waitingStatuses) {
        			WorkorderContext workorderContext = new WorkorderContext(status.getAddress());
            		workorderContext.setEndpoint(status.getDeviceId());
            		workorderContext.setVersionCode(status.getVersioncode());
            		workorderContext.setTaskName(status.getTaskname());
            		workorderContext.setTarget(status.getTarget());
            		workorderContext.setPkgName(status.getPkgname());
            		workorderContext.setVersionName(status.getVersionname());
            		String target = status.getTarget();
            		//ota push to front
            		if(target.equals(StatusType.INSTALL_WD_TARGET)) {
            			
            			wdInstallContextList.add(workorderContext);
            		}
            		else if(target.equals(StatusType.KIOSK_WD_TARGET)) {
            			
            			wdKioskContextList.add(workorderContext);
            		}
            		else{
            			wdOtherContextList.add(workorderContext);
            		}
        		}
        		// Appending after the install entries is what puts install work orders at the
        		// front of the batch.
        		if(wdKioskContextList.size()>0){
        			wdInstallContextList.addAll(wdKioskContextList);
        		}
        		if(wdOtherContextList.size()>0){
        			wdInstallContextList.addAll(wdOtherContextList);
        		}
        		// The whole ordered list goes in as one queue element. If offer is refused the
        		// batch is dropped after logging; the work order rows stay waiting and are queried
        		// again on the next registration.
        		boolean offered = FenverenServer.workorderQueue.offer(wdInstallContextList);
			    if (offered == false) { 
			    	LOG.error("wd batch deploy error: queue offer() fail, clientId=" + endpoint);
			    }
            	
        	}
        	
        } else {
        	//add client to default group
        	group = groupBean.getDeviceGroupByName("default");
        	// Creates the "default" group on first use so that every new device belongs to at
        	// least one group.
        	if(group == null) {
        		group = new DeviceGroup();
        		group.setName("default");
        		groupBean.insertDeviceGroup(group);
        	}
        	// The group is added to the set the new row already holds, and the set is passed back
        	// so the entity stores it before insert.
        	ClientDevice newDevice = client2Device(client);
        	Set<DeviceGroup> deviceGroups = newDevice.getDeviceGroups();
        	deviceGroups.add(group);
        	newDevice.setDeviceGroups(deviceGroups);
        	devBean.insertClientDevice(newDevice);
        }
        
        
        // The event is recorded for both the refresh and the insert path. A failed insert is only
        // logged and does not undo the registration.
        EventMsg eventMsg = new EventMsg();
    	IEventMsgBean eventMsgBean = new EventMsgBean();
    	eventMsg.setDeviceId(endpoint);;
    	// The stored type is the enum's ordinal, so reordering the EventMsgType constants would
    	// change the codes written from now on.
    	eventMsg.setType(EventMsgType.REGISTRATION.ordinal());
		eventMsg.setDevname(client.getDevName());
		eventMsg.setContent(pkgname);
		eventMsg.setPkgname(pkgname);
		eventMsg.setFuncId(funcid);
		
		boolean res = eventMsgBean.insertEvent(eventMsg);
		if(!res){
			LOG.error("[insert register eventMsg] failed,endpoint=" + endpoint);
		}

        // Listeners run after the database writes, so a listener that reads the registry sees the
        // new or refreshed row.
        for (ClientRegistryListener l : listeners) {
            l.registered(client);
        }
        // The trailing 0 goes with "online" here, while both deregister paths send 1 with
        // "offline".
        websocketRegistry.reportData(endpoint, client.getDevName(), "register", "", "online", 0);
        return true;
    }

    /**
     * Returns null when no row has the registration id. Otherwise the update is applied to a
     * Client rebuilt from the row, and the result is both persisted and returned.
     */
    public Client updateClient(ClientUpdate update) {
        Validate.notNull(update);
        LOG.info("Updating registration for client: {}", update);
        IClientDeviceBean devBean = new ClientDeviceBean();
        
        // Lookup is by registration id, the one registerClient last wrote to the row.
        ClientDevice deviceCheck = devBean.getClientDeviceByRegID(update.getRegistrationId());
        if(deviceCheck == null)
        {
        	return null;
        }
        Client client = device2Client(deviceCheck);
        Client clientUpdated = update.updateClient(client);
        
        // only the fields an update carries change; the row keeps its id, groups and device fields
        deviceCheck.setAddress(clientUpdated.getAddress());
        deviceCheck.setPort(clientUpdated.getPort());
        deviceCheck.setLifeTimeInSec(clientUpdated.getLifeTimeInSec());
        deviceCheck.setSmsNumber(clientUpdated.getSmsNumber());
        // Binding mode and object links are converted back to their stored forms, the same as in
        // client2Device.
        deviceCheck.setBindingMode(bindModeToInt(clientUpdated.getBindingMode()));
        deviceCheck.setObjectLinks(new Gson().toJson(clientUpdated.getObjectLinks()));
        deviceCheck.setLastUpdate(clientUpdated.getLastUpdate());
        devBean.updateClientDevice(deviceCheck);
        // Listeners get the updated Client, not the one rebuilt before the update was applied.
        for (ClientRegistryListener l : listeners) {
            l.updated(clientUpdated);
        }
        websocketRegistry.reportData(deviceCheck.getEndpoint(), deviceCheck.getDevName(), "update", "", "online", 0);
        return clientUpdated;
    }


    /**
     * Looks the row up by registration id and returns null if there is none. Unlike
     * deregisterClientByEp it is not synchronized and does not check the online flag, so calling
     * it twice stores two events and sends two reports.
     */
    public Client deregisterClient(String registrationId) {
        Validate.notNull(registrationId);
        
        String pkgname = "connect";
        String funcid = "deregister";
        LOG.info("Deregistering client with registrationId: {}", registrationId);
        IClientDeviceBean devBean = new ClientDeviceBean();
        ClientDevice deviceCheck = devBean.getClientDeviceByRegID(registrationId);
        if (deviceCheck == null)
        {
        	return null;
        }
        // The returned Client is marked offline before listeners see it, even though the row is
        // only written at the end.
        Client unregistered = device2Client(deviceCheck);
        unregistered.setIsOnline(false);
        // Listeners and the websocket report run before the event insert and the row update, so
        // they act while the database still shows the device online.
        for (ClientRegistryListener l : listeners) {
            l.unregistered(unregistered);
        }
        websocketRegistry.reportData(deviceCheck.getEndpoint(), deviceCheck.getDevName(), "deregister", "", "offline", 1);
        
        
        EventMsg eventMsg = new EventMsg();
    	IEventMsgBean eventMsgBean = new EventMsgBean();
    	eventMsg.setDeviceId(unregistered.getEndpoint());
    	eventMsg.setType(EventMsgType.DEREGISTRATION.ordinal());
		eventMsg.setDevname(unregistered.getDevName());
		eventMsg.setContent("disconnect");
		eventMsg.setFuncId(funcid);
		eventMsg.setPkgname(pkgname);
		
		boolean res = eventMsgBean.insertEvent(eventMsg);
		if(!res){
			LOG.error("[registrationID insert deregister eventMsg] failed,endpoint=" + unregistered.getEndpoint());
		}
		// The offline flag is persisted last; later online counts in registerClient exclude the
		// device only after this write.
		deviceCheck.setIsOnline(false);
		devBean.updateClientDevice(deviceCheck);
		
        LOG.info("Deregistered client: {}", unregistered);
        return unregistered;
    }

    /**
     * Looks the row up by endpoint and returns null if there is none. Inside a lock on this
     * registry, a device already marked offline is returned at once with no event, notification or
     * report.
     */
    public Client deregisterClientByEp(String endpointId) 
    {
        Validate.notNull(endpointId);
        
        String pkgname = "connect";
        String funcid = "deregister";
        LOG.info("Deregistering client with endpoint: {}", endpointId);
        IClientDeviceBean devBean = new ClientDeviceBean();
        ClientDevice deviceCheck = null;
        // The lock covers the whole read, check and write, so two concurrent calls on this
        // instance cannot both pass the online check. It does not cover deregisterClient or
        // registerClient, which take no lock.
        synchronized(this)
        {
	        deviceCheck = devBean.getClientDeviceByEp(endpointId);
	        if (deviceCheck == null)
	        {
	        	return null;
	        }
	        Client unregistered = device2Client(deviceCheck);
	        // This early return makes repeated calls idempotent: a second call finds the flag
	        // already false and writes nothing.
	        if(!deviceCheck.getIsOnline())
	        {
	        	LOG.info("[deregister Client] device is offline already,endpoint=" + endpointId);
	        	return unregistered;
	        }
	        // Here the event is inserted before listeners are notified, the reverse of
	        // deregisterClient's order.
	        unregistered.setIsOnline(false);
	        EventMsg eventMsg = new EventMsg();
	    	IEventMsgBean eventMsgBean = new EventMsgBean();
	    	eventMsg.setDeviceId(endpointId);
	    	eventMsg.setType(EventMsgType.DEREGISTRATION.ordinal());
			eventMsg.setDevname(deviceCheck.getDevName());
			eventMsg.setContent("disconnect");
			eventMsg.setFuncId(funcid);
			eventMsg.setPkgname(pkgname);
			
			boolean res = eventMsgBean.insertEvent(eventMsg);
			if(!res){
				LOG.error("[deregisterClientByEp insert deregister eventMsg] failed,endpoint=" + endpointId);
			}
	        for (ClientRegistryListener l : listeners) {
	            l.unregistered(unregistered);
	        }
	        websocketRegistry.reportData(deviceCheck.getEndpoint(), deviceCheck.getDevName(), "deregister", "", "offline", 1);
	        deviceCheck.setIsOnline(false);
	        // Persisting the flag is the last step inside the lock, so the next caller's check
	        // sees it.
	        devBean.updateClientDevice(deviceCheck);
	        LOG.info("Deregistered client: {}", unregistered);
	        return unregistered;
        }
        
    }
    
    /**
     * Same contract as findByEndpoint, keyed by registration id: null in or no row found gives
     * null.
     */
    private Client findByRegistrationId(String id) {
    	Client result = null;
    	if(id != null) {
	    	IClientDeviceBean devBean = new ClientDeviceBean();
	    	ClientDevice deviceCheck = devBean.getClientDeviceByRegID(id);
	    	if (deviceCheck != null){
	    		
	    		result = device2Client(deviceCheck);
	    	}
    	}
        return result;
    }

    /**
     * Backs get; a null endpoint skips the database and returns null.
     */
    private Client findByEndpoint(String endpointId) {
    	Client result = null;
    	if(endpointId != null) {
	    	IClientDeviceBean devBean = new ClientDeviceBean();
	    	ClientDevice deviceCheck = devBean.getClientDeviceByEp(endpointId);
	    	if (deviceCheck != null){
	    		
	    		result = device2Client(deviceCheck);
	    	}
    	}
        return result;
    }

    @Override
	public void start() {
		// The first run is 2 seconds after start, then every 5 seconds on the single scheduler
		// thread.
		schedExecutor.scheduleAtFixedRate(new Cleaner(), 2, 5, TimeUnit.SECONDS);
		
	}

	@Override
	public void stop() {
		// shutdownNow interrupts a Cleaner that is in its sleep, and no further runs are started.
		schedExecutor.shutdownNow();
		try {
			// Waits at most 5 seconds; if the thread has not finished by then, stop returns
			// anyway.
			schedExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LOG.warn("Clean up registration thread was interrupted.", e);
		}
		
	}

	/**
	 * Created with the instance, although it is declared after the methods, so start can be called
	 * right after construction.
	 */
	private final ScheduledExecutorService schedExecutor = Executors.newScheduledThreadPool(1);

	/**
	 * Each run only pauses the scheduler thread for 2 seconds, which fits inside the 5-second
	 * period, so runs never overlap or pile up.
	 */
	private class Cleaner implements Runnable {

		@Override
		public void run() {
			try {
				// An interrupt from stop ends up here; the exception is printed and the run
				// returns.
				Thread.sleep(2000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
