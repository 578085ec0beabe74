/*
 * Collects cell information for the agent's plugin harvest and serializes it as JSON. The
 * constructor reads the type list and limit from the settings' cell-info config. collect() passes
 * them to the shared CellInfoCollector, keeps the returned list and enables the plugin when that
 * list is non-empty. asJsonObject() then wraps that list for reporting.
 */
package com.networkbench.agent.impl.cellinfo;

import com.networkbench.agent.impl.config.plugin.PluginConfig;
import com.networkbench.agent.impl.harvest.type.HarvestableType;
import com.networkbench.agent.impl.plugin.control.PluginController;
import com.networkbench.agent.impl.plugin.Plugin;
import com.networkbench.com.google.gson.JsonArray;
import com.networkbench.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellInfoHarvest extends Plugin {
    private List<CellInfo> cellInfos = new ArrayList<CellInfo>();
    JSONObject config;
    private JSONArray cellTypes;
    private int limit;

    public CellInfoHarvest(PluginController harvester, PluginConfig settings) {
        super(HarvestableType.OBJECT, harvester, settings);
        // The params map is passed in, but parseConfig reads settings.cellInfoConfig instead.
        parseConfig(harvester.getParams());
    }

    @Override
    protected void collect() {
        try {
            // Each run replaces the previous list rather than appending to it.
            cellInfos = CellInfoCollector.getInstance().collect(cellTypes, limit);
            if (cellInfos != null && cellInfos.size() > 0) {
                enabled = true;

            }
        } catch (Throwable e) {
            logger.error("CellInfoPlugin error: ", e);
        } finally {
            // Runs in finally, so the controller is told the harvest ended even when collection
            // throws.
            harvester.finish();
        }

    }

    @Override
    protected void parseConfig(Map<String, Object> settingsMaps) {
        try {
            config = settings.cellInfoConfig;
            if (config != null) {
                cellTypes = config.optJSONArray("type");
                // optInt gives 0 when "limit" is absent or not numeric.
                limit = config.optInt("limit");
            } else {
                enabled = false;
            }
        } catch (Throwable e) {
        }

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public JsonObject asJsonObject() {
        // Builds {"result":{"cellInfos":[...]}}, with one element per collected CellInfo.
        JsonArray cellinfoArray = new JsonArray();
        for (CellInfo cellInfo : cellInfos) {
            cellinfoArray.add(cellInfo.asJson());
        }

        JsonObject cellinfo = new JsonObject();
        cellinfo.add("cellInfos", cellinfoArray);

        JsonObject body = new JsonObject();
        body.add("result", cellinfo);

        return body;
    }

}
