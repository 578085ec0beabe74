/*
 * Stand-in for the NetworkBench (Tingyun) APM agent's plugin base class, which no registry serves:
 * it holds what the agent hands a plugin (its controller and config), the enabled flag and a logger.
 */
package com.networkbench.agent.impl.plugin;

import android.util.Log;

import com.networkbench.agent.impl.config.plugin.PluginConfig;
import com.networkbench.agent.impl.harvest.type.HarvestableType;
import com.networkbench.agent.impl.plugin.control.PluginController;
import com.networkbench.com.google.gson.JsonObject;

import java.util.Map;

public abstract class Plugin {
    public final HarvestableType type;
    public final PluginController harvester;
    public final PluginConfig settings;
    public boolean enabled = true;
    public final Logger logger = new Logger();

    public Plugin(HarvestableType type, PluginController harvester, PluginConfig settings) {
        this.type = type;
        this.harvester = harvester;
        this.settings = settings;
    }

    protected abstract void collect();

    protected abstract void parseConfig(Map<String, Object> settingsMaps);

    public abstract boolean isAvailable();

    public abstract JsonObject asJsonObject();

    public static class Logger {
        public void error(String msg, Throwable tr) {
            Log.e("NBSAgent", msg, tr);
        }
    }
}
