/*
 * Stores a server reply as flag strings plus one BaseVO payload. It only holds and returns values,
 * so callers must interpret the flags themselves.
 */
package com.miravo.vo;

/**
 * 服务端返回：returnFlag 为 "0" 表示失败，returnDesc 为说明，iswarning 为 "Y" 时可确认后带 warningclass 重新提交，
 * baseVO 为返回的数据（data）。
 */
public class ReturnXmlVO {

    /**
     * The flags are plain strings that may be null when never set, so callers should compare them
     * with a constant first, as in "0".equals(...).
     */
    private String returnFlag;
    private String returnDesc;
    private String iswarning;
    private String warningclass;
    private BaseVO baseVO;

    public String getReturnFlag() {
        return returnFlag;
    }

    public void setReturnFlag(String returnFlag) {
        this.returnFlag = returnFlag;
    }

    public String getReturnDesc() {
        return returnDesc;
    }

    public void setReturnDesc(String returnDesc) {
        this.returnDesc = returnDesc;
    }

    public String getIswarning() {
        return iswarning;
    }

    public void setIswarning(String iswarning) {
        this.iswarning = iswarning;
    }

    public String getWarningclass() {
        return warningclass;
    }

    public void setWarningclass(String warningclass) {
        this.warningclass = warningclass;
    }

    public BaseVO getBaseVO() {
        return baseVO;
    }

    public void setBaseVO(BaseVO baseVO) {
        this.baseVO = baseVO;
    }
}
