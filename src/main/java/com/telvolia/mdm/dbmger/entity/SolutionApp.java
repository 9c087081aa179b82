/*
 * JPA entity for one row of g_apphub.aimsolution_app: a generated key, a required name, free-text
 * fields for the app name, description, icon address and URL, and a lazily loaded link to the
 * owning User through the uid column. Callers build it with a name, fill the rest through setters
 * and hand it to the persistence provider, which assigns the key on insert.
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
 * A solution app of the catalogue, with its icon stored in the blob store.
 */
@Entity
@Table(name = "aimsolution_app", schema = "g_apphub")
public class SolutionApp implements Serializable {

    /**
     * Primary key chosen by the provider's AUTO strategy; since it is a primitive long, getSaid
     * reads 0 until the row has been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(unique = true, nullable = false)
    private long said;
    /**
     * Mapped as NOT NULL, so an instance made with the no-argument constructor needs setName
     * before it is saved, or the insert is rejected.
     */
    @Column(nullable = false)
    private String name;
    private String appname;
    private String description;
    private String iconAddress;
    private String url;
    /**
     * Loaded only on first access; it can be written through setUser but has no getter in this
     * class.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "uid")
    private User user;

    public SolutionApp() {
    }

    public SolutionApp(String name) {
        this.name = name;
    }

    public long getSaid() {
        return said;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconAddress() {
        return iconAddress;
    }

    public void setIconAddress(String iconAddress) {
        this.iconAddress = iconAddress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
