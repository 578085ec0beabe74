/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's plugin configuration, which no registry
 * serves: the cell-info plugin's part of it.
 */
package com.networkbench.agent.impl.config.plugin;

import org.json.JSONObject;

public class PluginConfig {
    public JSONObject cellInfoConfig;
}
