package com.obvalin.model;

/**
 * One line of a Checklist custom field. The field data is a JSON list of these, e.g.
 * [{"value":"Seal intact","check":"true"}]; check may arrive as a JSON boolean or as text.
 */
public class CustomFieldCheckListItem {

    private String value;
    private String check;

    public String getValue() {
        return value;
    }

    public boolean getCheck() {
        return "true".equalsIgnoreCase(check) || "1".equals(check);
    }

    public void setCheck(String check) {
        this.check = check;
    }
}
