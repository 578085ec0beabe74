/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's repackaged Gson JsonArray, which no registry
 * serves: it hands its work on to com.google.gson.JsonArray.
 */
package com.networkbench.com.google.gson;

public class JsonArray extends JsonElement {
    public JsonArray() {
        super(new com.google.gson.JsonArray());
    }

    public void add(JsonElement value) {
        ((com.google.gson.JsonArray) element).add(value.element);
    }
}
