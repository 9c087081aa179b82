/*
 * JPA entity in table aimdevice_group with a name, description, type and a lazily loaded owning
 * User joined on column uid. total and online are @Transient counts that are never stored and must
 * be set by whoever lists the groups.
 */
package com.telvolia.mdm.dbmger.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A named group of devices owned by a user; total and online are counts filled in for listing.
 */
@Entity
@Table(name = "aimdevice_group", schema = "g_apphub")
public class DeviceGroup implements Serializable {

    /**
     * Generated key; the two-argument constructor can also set it directly.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long gid;
    @Column(nullable = false)
    private String name;
    private String description;
    private String type;
    /**
     * Lazy many-to-one: the User is loaded only when first used, through the uid foreign key.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "uid")
    private User user;
    /**
     * Not persisted, so it reads 0 on every loaded group until setTotal or setOnline is called.
     */
    @Transient
    private long total;
    @Transient
    private long online;

    public DeviceGroup() {
    }

    /**
     * gid is unboxed here, so passing a null Long throws NullPointerException.
     */
    public DeviceGroup(Long gid, String name) {
        this.gid = gid;
        this.name = name;
    }

    public long getGid() {
        return gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getOnline() {
        return online;
    }

    public void setOnline(long online) {
        this.online = online;
    }
}
