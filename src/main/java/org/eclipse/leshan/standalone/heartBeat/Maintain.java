package org.eclipse.leshan.standalone.heartBeat;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;

import java.util.concurrent.ConcurrentHashMap;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import org.eclipse.leshan.server.client.ClientRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps each endpoint's last heartbeat time (ms, as text) and every few seconds ends an online
 * device whose last heartbeat, registration or update is older than its registration lifetime.
 */
public class Maintain implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(Maintain.class);
	private static final long CHECK_PERIOD = 2000;
	private static Maintain instance;

	private final ClientRegistry clientRegistry;
	private ConcurrentHashMap<String, String> maintainMap = new ConcurrentHashMap<String, String>();

	private Maintain(ClientRegistry clientRegistry) {
		this.clientRegistry = clientRegistry;
	}

	public static synchronized Maintain getInstance(ClientRegistry clientRegistry) {
		if (instance == null)
			instance = new Maintain(clientRegistry);
		return instance;
	}

	public ConcurrentHashMap<String, String> getMaintainMap() {
		return maintainMap;
	}

	public void setMaintainMap(ConcurrentHashMap<String, String> maintainMap) {
		this.maintainMap = maintainMap;
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(CHECK_PERIOD);
			} catch (InterruptedException e) {
				return;
			}
			try {
				long now = System.currentTimeMillis();
				for (ClientDevice device : new ClientDeviceBean().getClientDeviceByStatus(true)) {
					// the last sign of life: the last heartbeat, or the registration or update if later
					String hb = maintainMap.get(device.getEndpoint());
					long last = Math.max(hb == null ? 0 : Long.parseLong(hb),
							device.getLastUpdate() == null ? 0 : device.getLastUpdate().getTime());
					if (last > 0 && now - last > device.getLifeTimeInSec() * 1000) {
						LOG.info("no heartbeat from {} for {} s, ending it", device.getEndpoint(), device.getLifeTimeInSec());
						((ClientRegistryAdvImpl) clientRegistry).deregisterClientByEp(device.getEndpoint());
					}
				}
			} catch (Exception e) {
				LOG.error("heartbeat check failed", e);
			}
		}
	}
}
