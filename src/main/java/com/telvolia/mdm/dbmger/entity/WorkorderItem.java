/*
 * Maps one row of g_apphub.aimworkorder_item, which describes one file a workorder deploys: its
 * file name, optional package and version identifiers, and the target and address it is sent to.
 * Each item refers to its owning Workorder through the wid foreign key, so many items can share
 * one workorder.
 */
package com.telvolia.mdm.dbmger.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "aimworkorder_item", schema = "g_apphub")
public class WorkorderItem {

    /**
     * The provider generates this on persist, and the private setter leaves identity to the
     * provider.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)

    @Column(unique = true, nullable = false)
    private long wiid;

    @Column(nullable = false)
    private String filename; //software file name.
    private String pkgname;     //package name, it is used for apk file. 
    private String versionname; //It is used for checking for installation.
    private String versioncode; //It is recommended to check for installation.
    @Column(nullable = false)
    private String target; //MAC address or Resource ID.
    @Column(nullable = false)
    private String address; //ip address or full resource path.

    //linked to workorder
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "wid")
    private Workorder workorder;

    /**
     * JPA uses this no-argument constructor when it loads rows.
     */
    public WorkorderItem() {
    }

    /**
     * Sets only filename; target and address are non-nullable columns, so a caller must set them
     * before the item is persisted.
     */
    public WorkorderItem(String filename) {
        this.filename = filename;
    }

    public long getwiid() {
        return wiid;
    }

    private void setwiid(long wiid) {
        this.wiid = wiid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getVersionname() {
        return versionname;
    }

    public void setVersionname(String versionname) {
        this.versionname = versionname;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * The workorder is fetched lazily, so this may return a proxy that loads on first use, and an
     * open persistence context is needed at that point.
     */
    public Workorder getWorkorder() {
        return workorder;
    }

    /**
     * This item is the owning side of the relation, so the wid column is written from this field
     * when the item is saved.
     */
    public void setWorkorder(Workorder workorder) {
        this.workorder = workorder;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
