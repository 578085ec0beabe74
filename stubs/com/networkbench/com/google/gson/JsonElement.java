/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's repackaged Gson, which no registry serves:
 * each element hands its work on to com.google.gson.
 */
package com.networkbench.com.google.gson;

public abstract class JsonElement {
    public final com.google.gson.JsonElement element;

    protected JsonElement(com.google.gson.JsonElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
