/*
 * Serializable value object behind the API PkgTemplateKeyInfo type. Each field is written by its
 * setter and read by its getter with no validation, copying or defaults beyond Java's, so unset
 * object fields read null. Names sit beside their ids (ownerName beside owner, submitorName beside
 * submitor) and are set independently, so a name is never looked up from its id here.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.template.PublicationStatus;
import com.gallarel.api.template.pkg.PkgTemplateKeyInfo;
import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Key information of a package template: ids, name, version, owner, submitter and
 * publication status.
 */
public class PkgTemplateKeyInfoVO implements PkgTemplateKeyInfo, Serializable {

    /**
     * pkgDid and pkgTid are two distinct id strings; setting one leaves the other unchanged.
     */
    private String pkgDid;
    private String pkgTid;
    private String pkgName;
    /**
     * version is kept as a string exactly as given, with no format check.
     */
    private String version;
    private String desc;
    private String author;
    private String owner;
    private String ownerName;
    private String submitor;
    private String submitorName;
    /**
     * Both Timestamps are stored by reference, so later changes to the object passed in also show
     * through the getter.
     */
    private Timestamp submitTime;
    private Timestamp createdTime;
    /**
     * publicationStatus is null until set; status is a separate int that reads 0 until set, and
     * nothing here keeps the two in step.
     */
    private PublicationStatus publicationStatus;
    private int status;
    private String orgId;
    private String businessId;
    private String templId;

    public String getPkgDid() {
        return pkgDid;
    }

    public void setPkgDid(String pkgDid) {
        this.pkgDid = pkgDid;
    }

    public String getPkgTid() {
        return pkgTid;
    }

    public void setPkgTid(String pkgTid) {
        this.pkgTid = pkgTid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getSubmitor() {
        return submitor;
    }

    public void setSubmitor(String submitor) {
        this.submitor = submitor;
    }

    public String getSubmitorName() {
        return submitorName;
    }

    public void setSubmitorName(String submitorName) {
        this.submitorName = submitorName;
    }

    public Timestamp getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Timestamp submitTime) {
        this.submitTime = submitTime;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Timestamp createdTime) {
        this.createdTime = createdTime;
    }

    public PublicationStatus getPublicationStatus() {
        return publicationStatus;
    }

    public void setPublicationStatus(PublicationStatus publicationStatus) {
        this.publicationStatus = publicationStatus;
    }

    /**
     * Stores the int code as given, with no range check.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * Like the other setters here, accepts null and stores it.
     */
    public void setTemplId(String templId) {
        this.templId = templId;
    }

}
