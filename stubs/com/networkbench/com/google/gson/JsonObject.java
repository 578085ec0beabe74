/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's repackaged Gson JsonObject, which no registry
 * serves: it hands its work on to com.google.gson.JsonObject.
 */
package com.networkbench.com.google.gson;

public class JsonObject extends JsonElement {
    public JsonObject() {
        super(new com.google.gson.JsonObject());
    }

    public void add(String property, JsonElement value) {
        ((com.google.gson.JsonObject) element).add(property, value.element);
    }

    public void addProperty(String property, String value) {
        ((com.google.gson.JsonObject) element).addProperty(property, value);
    }

    public void addProperty(String property, Number value) {
        ((com.google.gson.JsonObject) element).addProperty(property, value);
    }

    public void addProperty(String property, Boolean value) {
        ((com.google.gson.JsonObject) element).addProperty(property, value);
    }
}
