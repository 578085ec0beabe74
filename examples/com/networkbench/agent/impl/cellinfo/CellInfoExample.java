/*
 * Runs the cell-info plugin once under Robolectric and prints what it reports. It grants fine
 * location and gives the telephony shadow four cells: a WCDMA cell, a registered LTE cell, a GSM
 * cell and a second LTE cell. It then hands CellInfoHarvest a config asking for LTE and GSM cells
 * with a limit of 2, calls collect, and prints the enabled flag and the JSON from asJsonObject.
 */
package com.networkbench.agent.impl.cellinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.networkbench.agent.impl.config.plugin.PluginConfig;
import com.networkbench.agent.impl.plugin.control.PluginController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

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

/**
 * Example: does the NetworkBench agent's part for the cell-info plugin on a device with LTE, WCDMA
 * and GSM cells, asking for LTE and GSM cells, at most 2, and prints the plugin's report.
 * Run: mvn -q test -Dtest=CellInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class CellInfoExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android requires fine location before it returns cell info, so the app holds that
        // permission before any cell is read.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // List order matters because CellInfoCollector walks the cells in order and stops at the
        // limit. With types lte and gsm and a limit of 2, the WCDMA cell is skipped by type. The
        // registered LTE cell and the GSM cell are kept, and the second LTE cell is never reached.
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(
                CellInfoWcdmaBuilder.newBuilder().build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setCi(26384).setPci(301).setTac(4417).build()).build(),
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("460").setMnc("00").setLac(9365).setCid(4081).build()).build(),
                CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setCi(26385).build()).build()));

        PluginConfig config = new PluginConfig();
        // The "type" entries are the names CellInfo.typeOf returns, matched ignoring case. A
        // "limit" of 0 or below would mean no cap.
        config.cellInfoConfig = new JSONObject("{\"type\":[\"lte\",\"gsm\"],\"limit\":2}");
        // Parameters are empty, and finish only prints, so the output shows when the plugin
        // reports that it is done.
        PluginController controller = new PluginController() {
            @Override
            public Map<String, Object> getParams() {
                return Collections.emptyMap();
            }

            @Override
            public void finish() {
                System.out.println("controller: the plugin has finished");
            }
        };

        CellInfoHarvest harvest = new CellInfoHarvest(controller, config);
        harvest.collect();
        System.out.println("enabled: " + harvest.enabled);
        System.out.println(harvest.asJsonObject());
    }
}
