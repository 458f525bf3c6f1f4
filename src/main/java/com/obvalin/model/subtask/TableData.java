/*
 * Collects a table: a list of column heads, rows of Body cells, sub-heads, status codes and a
 * free-form property map. The getters return the lists themselves, so callers can change them in
 * place. Heads are appended in the order they are added.
 */
package com.obvalin.model.subtask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableData {
    private List<Head> head = new ArrayList<>();
    private List<Object> other = new ArrayList<>();
    private List<List<Body>> body = new ArrayList<>();
    private List<SubHead> subHead = new ArrayList<>();
    private List<Integer> status = new ArrayList<>();
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
    private Integer statusChk;

    public List<Head> getHead() {
        return head;
    }

    public void setHead(List<Head> head) {
        this.head = head;
    }

    public List<Object> getOther() {
        return other;
    }

    public void setOther(List<Object> other) {
        this.other = other;
    }

    public List<List<Body>> getBody() {
        return body;
    }

    public void setBody(List<List<Body>> body) {
        this.body = body;
    }

    public List<SubHead> getSubHead() {
        return subHead;
    }

    public void setSubHead(List<SubHead> subHead) {
        this.subHead = subHead;
    }

    // Only the first header decides whether buttons are shown
    public boolean showButtons(){
        for (Head header :head ) {
            return header.getType().equalsIgnoreCase("status");
        }
        // Reached only when head is empty, so a table with no columns shows no buttons.
        return false;
    }

    public void setStatusChk(Integer statusChk) {
        this.statusChk = statusChk;
    }

    public List<Integer> getStatus() {
        return status;
    }

    public void setStatus(List<Integer> status) {
        this.status = status;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * put replaces any earlier value stored under the same name.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public void addHead(Head headData) {
        head.add(headData);
    }

    public void addBody(List<Body> body) {
        // Inserts at index 0, so rows end up in reverse order of adding: adding rows A then B
        // gives [B, A].
        this.body.add(0, body);
    }
}
