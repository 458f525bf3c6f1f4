/*
 * Describes one table column: a label, a type and integer flags that isEditable and isMandatory
 * turn into booleans, where only the value 1 counts as set.
 */
package com.obvalin.model.subtask;

import java.util.HashMap;
import java.util.Map;

public class Head {
    private String arth;
    private String type;
    private String label;
    private Integer id;
    private Integer show;
    private String display_name;
    private Integer app_side;
    private Integer required;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * A non-empty display_name wins over label. A null or empty one falls back to label, which may
     * itself be null.
     */
    public String getLabel() {
        if ( display_name != null && !display_name.isEmpty()){
            return display_name;
        }else{
            return label;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArth() {
        return arth;
    }

    public void setArth(String arth) {
        this.arth = arth;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getShow() {
        return show;
    }

    public void setShow(Integer show) {
        this.show = show;
    }

    public Integer getApp_side() {
        return app_side;
    }

    public void setApp_side(Integer app_side) {
        this.app_side = app_side;
    }

    public Integer getRequired() {
        return required;
    }

    public void setRequired(Integer required) {
        this.required = required;
    }

    /**
     * Null is checked before comparing, since unboxing a null app_side would throw. A value of 0,
     * 2 or null gives false.
     */
    public boolean isEditable(){
        return app_side != null && app_side == 1;
    }

    /**
     * Same rule as isEditable: only required == 1 makes the column mandatory.
     */
    public boolean isMandatory(){
        return required != null && required == 1;
    }
}
