/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's plugin controller, which no registry serves:
 * the agent hands a plugin its parameters and is told when the plugin has finished.
 */
package com.networkbench.agent.impl.plugin.control;

import java.util.Map;

public interface PluginController {
    Map<String, Object> getParams();

    void finish();
}
