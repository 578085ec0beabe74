/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's JSONArray instrumentation, which no registry
 * serves: it does the plain call it wraps.
 */
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;

public class NBSJSONArrayInstrumentation {
    public static String toString(JSONArray array) {
        return array.toString();
    }
}
