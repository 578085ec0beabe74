/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's JSONObject instrumentation, which no registry
 * serves: it does the plain call it wraps.
 */
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {
    public static String toString(JSONObject object) {
        return object.toString();
    }
}
