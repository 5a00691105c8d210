/*
 * Stores the licensed module set and the check date exactly as given, without parsing or
 * validating the date.
 */
package com.miravo.vo;

import java.util.Set;

/**
 * 许可信息：授权模块和到期日期（yyyy-MM-dd）
 */
public class TTSProjectVo {

    private Set<String> lstModules;
    private String dcheckdate;

    public Set<String> get_LstModules() {
        // Returns the stored set itself, so changes made through it change this object.
        return lstModules;
    }

    public void set_LstModules(Set<String> lstModules) {
        this.lstModules = lstModules;
    }

    public String getDcheckdate() {
        return dcheckdate;
    }

    public void setDcheckdate(String dcheckdate) {
        this.dcheckdate = dcheckdate;
    }
}
