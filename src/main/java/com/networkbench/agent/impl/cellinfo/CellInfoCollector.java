/*
 * Reads the device's cell list and keeps the cells whose type name is wanted, in device order,
 * stopping once limit cells are kept. A single shared instance is handed out by getInstance, and
 * the collector keeps no state between calls. Any exception from reflection or the telephony
 * service reaches the caller.
 */
package com.networkbench.agent.impl.cellinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CellInfoCollector {
    private static CellInfoCollector instance;

    public static synchronized CellInfoCollector getInstance() {
        if (instance == null) {
            instance = new CellInfoCollector();
        }
        return instance;
    }

    // the device's cells of the given types (all types without a type array), at most limit of them when limit > 0
    public List<CellInfo> collect(JSONArray types, int limit) throws Exception {
        List<CellInfo> result = new ArrayList<CellInfo>();
        // the plugin is handed no Context: take the application the process runs
        Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<android.telephony.CellInfo> cells = manager == null ? null : manager.getAllCellInfo();
        // cells is null when there is no telephony service or the platform has no list, and the
        // result is then empty.
        if (cells == null) {
            return result;
        }
        for (android.telephony.CellInfo cell : cells) {
            // The limit is checked before each cell, so a limit of 0 or below never stops the
            // loop. With limit 3 over lte, wcdma, gsm, lte, lte, the loop keeps lte, gsm and lte,
            // then breaks before the last LTE cell.
            if (limit > 0 && result.size() >= limit) {
                break;
            }
            String type = CellInfo.typeOf(cell);
            if (type != null && isWanted(types, type)) {
                result.add(new CellInfo(type, cell));
            }
        }
        return result;
    }

    private static boolean isWanted(JSONArray types, String type) {
        // A missing type array accepts every type. Otherwise each entry is compared with
        // equalsIgnoreCase, so "LTE" matches "lte".
        if (types == null) {
            return true;
        }
        for (int i = 0; i < types.length(); i++) {
            if (type.equalsIgnoreCase(types.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
