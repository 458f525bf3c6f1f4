/*
 * Holds one table cell: a head string, a value of any type and an id, plus two transient fields,
 * editability and an edited value, which Gson leaves out when serializing. getVal turns the value
 * into text.
 */
package com.obvalin.model.subtask;

import com.google.gson.Gson;

public class Body {
    private String head;
    private Object val;
    private String loc;

    private Integer id;
    private transient boolean isEditable;

    private transient String updatedValue;

    public Body() { }

    /**
     * A type of "location", in any letter case, gives val as JSON text, and any other type gives
     * its toString. A null val gives an empty string.
     */
    public String getVal(String type) {
        String value = "";
        if (type.equalsIgnoreCase("location")) {
            if ( val != null )
                value =  new Gson().toJson(val);
        } else {
            if(val != null)
                value = val.toString();
        }
        return value;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }
}
