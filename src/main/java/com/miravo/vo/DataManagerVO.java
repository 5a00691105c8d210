/*
 * Holds one data-manager row as plain fields with getters and setters. The only logic is
 * isdefault(), which turns the stored string flag into a boolean. Nothing validates or links the
 * fields, so any combination of nulls can be set and read back unchanged.
 */
package com.miravo.vo;

/**
 * 数据管理（mapp_datamanager 的一行）：一种可下载的资料或单据类型
 */
public class DataManagerVO {

    private Integer idata;
    private String idatatable;
    private String bbase;
    private String downloadbilltype;
    private String commitbilltype;
    /**
     * Stored as the raw string. isdefault() reports true only for exactly "Y", so null, "N", "y"
     * or any other value all count as false.
     */
    private String isdefault;
    private String memo;
    private Integer cidata;
    private String lastts;

    public Integer getIdata() {
        return idata;
    }

    public void setIdata(Integer idata) {
        this.idata = idata;
    }

    public String getIdatatable() {
        return idatatable;
    }

    public void setIdatatable(String idatatable) {
        this.idatatable = idatatable;
    }

    public String getBbase() {
        return bbase;
    }

    public void setBbase(String bbase) {
        this.bbase = bbase;
    }

    public String getDownloadbilltype() {
        return downloadbilltype;
    }

    public void setDownloadbilltype(String downloadbilltype) {
        this.downloadbilltype = downloadbilltype;
    }

    public String getCommitbilltype() {
        return commitbilltype;
    }

    public void setCommitbilltype(String commitbilltype) {
        this.commitbilltype = commitbilltype;
    }

    public boolean isdefault() {
        // The constant is compared first, so a null flag yields false instead of throwing.
        return "Y".equals(isdefault);
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Integer getCidata() {
        return cidata;
    }

    public void setCidata(Integer cidata) {
        this.cidata = cidata;
    }

    public String getLastts() {
        return lastts;
    }

    public void setLastts(String lastts) {
        this.lastts = lastts;
    }
}
