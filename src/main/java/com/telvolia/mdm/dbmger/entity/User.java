/*
 * JPA entity for g_apphub.aimuser: a generated uid, a required name, a timestamp, an integer role,
 * and per-user settings for a blob store, a repository host and a VNC host. SolutionApp and
 * Workorder point at it through their uid join column.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user of the console; devices groups, workorders and solution apps belong to one.
 */
@Entity
@Table(name = "aimuser", schema = "g_apphub")
public class User implements Serializable {

    /**
     * Generated key, 0 before the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long uid;
    @Column(nullable = false)
    private String name;
    private Long ts;
    private int role;
    private String blobUrl;
    private String blobBucket;
    private String blobAccesskey;
    private String blobSecretKey;
    private String repoIp;
    private String vncIp;
    private String vncPort;

    public User() {
    }

    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getBlobUrl() {
        return blobUrl;
    }

    public String getBlobBucket() {
        return blobBucket;
    }

    public String getBlobAccesskey() {
        return blobAccesskey;
    }

    public String getBlobSecretKey() {
        return blobSecretKey;
    }

    public String getRepoIp() {
        return repoIp;
    }

    public String getVncIp() {
        return vncIp;
    }

    public String getVncPort() {
        return vncPort;
    }
}
