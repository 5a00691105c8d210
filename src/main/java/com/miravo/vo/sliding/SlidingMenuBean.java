/*
 * Holds one menu entry: a label, a class name, a group number with its name, and an order value.
 * Nothing here sorts or groups entries, so callers must do that themselves.
 */
package com.miravo.vo.sliding;

/**
 * 功能菜单（mapp_funcregister 的一行）
 */
public class SlidingMenuBean {

    private int id;
    /**
     * The field and its accessors keep the spelling lable. Renaming the field through its
     * accessors would change the public getter and setter names that callers use.
     */
    private String lable;
    private String classname;
    private int ifungroup;
    private String groupname;
    /**
     * The int fields default to 0 when never set, so unset entries share group 0 and order 0.
     */
    private int iorder;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public int getIfungroup() {
        return ifungroup;
    }

    public void setIfungroup(int ifungroup) {
        this.ifungroup = ifungroup;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public int getIorder() {
        return iorder;
    }

    public void setIorder(int iorder) {
        this.iorder = iorder;
    }
}
