package com.telvolia.mdm.dbmger.entity;

/**
 * System settings shown to the console; not persisted.
 */
public class SystemConfig {

    private String proxyIp;

    public String getProxyIp() {
        return proxyIp;
    }
}
