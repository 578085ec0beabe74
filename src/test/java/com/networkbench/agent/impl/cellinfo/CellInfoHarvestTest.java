/*
 * Checks the cell-info plugin end to end under Robolectric. With five cells and a config of types
 * lte and gsm with limit 3, the report must list the matching cells in device order, capped at
 * three. The controller's finish must also be called exactly once, and the plugin must be enabled.
 * A PluginConfig without cellInfoConfig must leave the plugin disabled from construction.
 */
package com.networkbench.agent.impl.cellinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.networkbench.agent.impl.config.plugin.PluginConfig;
import com.networkbench.agent.impl.plugin.control.PluginController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;

@RunWith(RobolectricTestRunner.class)
public class CellInfoHarvestTest {
    /**
     * Counts finish calls. JUnit creates a new test instance for each test, so the count starts at
     * zero.
     */
    private int finished;
    private final PluginController controller = new PluginController() {
        @Override
        public Map<String, Object> getParams() {
            return new HashMap<>();
        }

        @Override
        public void finish() {
            finished++;
        }
    };

    /**
     * Builds a registered LTE cell with the given ci and fixed mcc, mnc and tac, so the report's
     * ci values show which cells were kept.
     */
    private static CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setCi(ci).setTac(7).build()).build();
    }

    @Test
    public void reportsCellsOfTheConfiguredTypesUpToTheLimitAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        CellInfo gsm = CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(5).setCid(9).build()).build();
        // Traced through the collector: lte(1) is kept, the WCDMA cell is dropped by type, the GSM
        // cell and lte(3) are kept, and the limit of 3 then stops the loop before lte(4).
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setAllCellInfo(Arrays.asList(lte(1), CellInfoWcdmaBuilder.newBuilder().build(), gsm, lte(3), lte(4)));
        PluginConfig config = new PluginConfig();
        config.cellInfoConfig = new JSONObject("{\"type\":[\"lte\",\"gsm\"],\"limit\":3}");

        CellInfoHarvest harvest = new CellInfoHarvest(controller, config);
        harvest.collect();

        // The Gson report is parsed again with org.json so fields can be read by key. The cells
        // sit under result.cellInfos.
        JSONArray cells = new JSONObject(harvest.asJsonObject().toString()).getJSONObject("result").getJSONArray("cellInfos");
        assertEquals(3, cells.length());
        assertEquals("lte", cells.getJSONObject(0).getString("type"));
        assertEquals(1, cells.getJSONObject(0).getInt("ci"));
        // asJson writes the LTE mcc as a number, so getInt returns 460.
        assertEquals(460, cells.getJSONObject(0).getInt("mcc"));
        assertEquals("gsm", cells.getJSONObject(1).getString("type"));
        assertEquals(9, cells.getJSONObject(1).getInt("cid"));
        assertEquals(3, cells.getJSONObject(2).getInt("ci"));
        assertEquals(1, finished);
        assertTrue(harvest.enabled);
    }

    @Test
    public void staysDisabledWithoutCellInfoConfig() {
        assertFalse(new CellInfoHarvest(controller, new PluginConfig()).enabled);
    }
}
