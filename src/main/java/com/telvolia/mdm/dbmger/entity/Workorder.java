/*
 * JPA entity for g_apphub.aimworkorder: a generated wid, a required name, a timestamp, description
 * and type text, and a lazily loaded owner User joined on uid. As in SolutionApp, the owner can be
 * set through this class but not read back.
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

/**
 * A named set of files (items) to deliver to devices, with one status row per device.
 */
@Entity
@Table(name = "aimworkorder", schema = "g_apphub")
public class Workorder implements Serializable {

    /**
     * Key from the AUTO strategy; getWid reads 0 until the row is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long wid;
    /**
     * NOT NULL column; the no-argument constructor leaves it null, so set it before saving.
     */
    @Column(nullable = false)
    private String name;
    private Long ts;
    private String description;
    private String type;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "uid")
    private User user;

    public Workorder() {
    }

    public Workorder(String name) {
        this.name = name;
    }

    public long getWid() {
        return wid;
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
}
