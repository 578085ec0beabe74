/*
 * Wraps one Android telephony cell together with the type name it was matched under, and flattens
 * it into a Gson object. typeOf maps the platform cell class to a lowercase name that
 * CellInfoCollector compares with the config's type array, and returns null for any class it does
 * not handle. asJson reads the identity fields for that same class and then appends signal
 * strength. NR cells are recognised only on Android Q or later.
 */
package com.networkbench.agent.impl.cellinfo;

import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;

import com.networkbench.com.google.gson.JsonElement;
import com.networkbench.com.google.gson.JsonObject;

/**
 * Holds a cell that CellInfoCollector has already accepted, so type is one of typeOf's non-null
 * names.
 */
public class CellInfo {
    public final String type;
    public final android.telephony.CellInfo cell;

    public CellInfo(String type, android.telephony.CellInfo cell) {
        this.type = type;
        this.cell = cell;
    }

    // the names that the "type" array of cellInfoConfig uses
    public static String typeOf(android.telephony.CellInfo cell) {
        if (cell instanceof CellInfoGsm) {
            return "gsm";
        } else if (cell instanceof CellInfoWcdma) {
            return "wcdma";
        } else if (cell instanceof CellInfoLte) {
            return "lte";
        } else if (cell instanceof CellInfoCdma) {
            return "cdma";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            return "nr";
        }
        // Any other cell class ends here, and the collector drops a cell whose type is null.
        return null;
    }

    /**
     * "type" and "registered" are always written, the identity keys depend on the cell class, and
     * the signal keys appear only when a branch matched. For example, the test's lte(1) cell
     * yields type "lte", registered true, mcc 460, mnc 1, tac 7, ci 1 and pci, followed by dbm,
     * asuLevel and level.
     */
    public JsonElement asJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("registered", cell.isRegistered());
        CellSignalStrength signal = null;
        if (cell instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
            // These int getters write mcc and mnc as numbers, which is why the test can read "mcc"
            // with getInt.
            json.addProperty("mcc", identity.getMcc());
            json.addProperty("mnc", identity.getMnc());
            json.addProperty("lac", identity.getLac());
            json.addProperty("cid", identity.getCid());
            signal = ((CellInfoGsm) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
            json.addProperty("mcc", identity.getMcc());
            json.addProperty("mnc", identity.getMnc());
            json.addProperty("lac", identity.getLac());
            json.addProperty("cid", identity.getCid());
            json.addProperty("psc", identity.getPsc());
            signal = ((CellInfoWcdma) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
            json.addProperty("mcc", identity.getMcc());
            json.addProperty("mnc", identity.getMnc());
            json.addProperty("tac", identity.getTac());
            json.addProperty("ci", identity.getCi());
            json.addProperty("pci", identity.getPci());
            signal = ((CellInfoLte) cell).getCellSignalStrength();
        } else if (cell instanceof CellInfoCdma) {
            CellIdentityCdma identity = ((CellInfoCdma) cell).getCellIdentity();
            // CDMA cells carry no mcc or mnc. They are identified by network, system and base
            // station ids.
            json.addProperty("networkId", identity.getNetworkId());
            json.addProperty("systemId", identity.getSystemId());
            json.addProperty("basestationId", identity.getBasestationId());
            signal = ((CellInfoCdma) cell).getCellSignalStrength();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            // CellInfoNr.getCellIdentity is typed as the base CellIdentity, so the cast is needed
            // to reach the NR getters. Here mcc and mnc are written as strings, unlike the other
            // branches.
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            json.addProperty("mcc", identity.getMccString());
            json.addProperty("mnc", identity.getMncString());
            json.addProperty("tac", identity.getTac());
            json.addProperty("nci", identity.getNci());
            json.addProperty("pci", identity.getPci());
            signal = ((CellInfoNr) cell).getCellSignalStrength();
        }
        // signal is null only when no branch matched.
        if (signal != null) {
            json.addProperty("dbm", signal.getDbm());
            json.addProperty("asuLevel", signal.getAsuLevel());
            json.addProperty("level", signal.getLevel());
        }
        return json;
    }
}
