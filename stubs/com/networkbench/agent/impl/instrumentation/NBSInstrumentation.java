/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's URL connection instrumentation, which no
 * registry serves: it hands back the connection it is given, unmeasured.
 */
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
