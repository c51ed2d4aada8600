/*
 * Takes one snapshot of the cellular state from the system TelephonyManager and packs it into an
 * immutable CellData. from wraps the service obtained from a Context. read then queries signal
 * strength, network operator code and GSM cell location in turn, turning every value that is
 * missing, malformed or reported with the platform's unknown marker into null. CellData only
 * carries the results through getters.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.List;

public class TelephonyReader {

    private final TelephonyManager telephonyManager;

    private TelephonyReader(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    public static TelephonyReader from(Context context) {
        return new TelephonyReader((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Each part is read on its own, so one missing piece leaves only its own fields null. Only the
     * cell-location query is guarded against a SecurityException.
     */
    public CellData read() {
        Integer signalStrength = null;
        SignalStrength signal = telephonyManager.getSignalStrength();
        if (signal != null) {
            List<CellSignalStrength> cellStrengths = signal.getCellSignalStrengths();
            if (!cellStrengths.isEmpty()) {
                // Only the first reported cell strength is used, and a dBm equal to
                // CellInfo.UNAVAILABLE becomes null.
                signalStrength = known(cellStrengths.get(0).getDbm(), CellInfo.UNAVAILABLE);
            }
        }

        // the operator is the MCC (three digits) followed by the MNC
        Integer countryCode = null;
        Integer operatorId = null;
        String operator = telephonyManager.getNetworkOperator();
        // Requiring more than three characters keeps substring(3) from being empty, which
        // Integer.valueOf would reject, and the digit check does the same for letters. Example:
        // "25001" gives country 250 and operator Integer.valueOf("01") = 1, while "250" or "25O01"
        // leaves both null.
        if (operator != null && operator.length() > 3 && TextUtils.isDigitsOnly(operator)) {
            countryCode = Integer.valueOf(operator.substring(0, 3));
            operatorId = Integer.valueOf(operator.substring(3));
        }

        Integer locationAreaCode = null;
        Integer cellId = null;
        try {
            CellLocation location = telephonyManager.getCellLocation();
            // A null or non-GSM location leaves area code and cell id null, and a reported -1 also
            // counts as unknown.
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                locationAreaCode = known(gsmLocation.getLac(), -1);
                cellId = known(gsmLocation.getCid(), -1);
            }
        } catch (SecurityException e) {
            // no location permission: the cell stays unknown
        }

        return new CellData(signalStrength, countryCode, operatorId,
                telephonyManager.getNetworkOperatorName(), locationAreaCode, cellId);
    }

    /**
     * Maps the sentinel that means unknown to null; for example known(-1, -1) is null and known(7,
     * -1) is 7.
     */
    private static Integer known(int value, int unknown) {
        return value != unknown ? value : null;
    }

    public static class CellData {

        private final Integer signalStrength;
        private final Integer countryCode;
        private final Integer operatorId;
        private final String operatorName;
        private final Integer locationAreaCode;
        private final Integer cellId;

        CellData(Integer signalStrength, Integer countryCode, Integer operatorId, String operatorName,
          Integer locationAreaCode, Integer cellId) {
            this.signalStrength = signalStrength;
            this.countryCode = countryCode;
            this.operatorId = operatorId;
            this.operatorName = operatorName;
            this.locationAreaCode = locationAreaCode;
            this.cellId = cellId;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public Integer getCountryCode() {
            return countryCode;
        }

        public Integer getOperatorId() {
            return operatorId;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Integer getLocationAreaCode() {
            return locationAreaCode;
        }

        public Integer getCellId() {
            return cellId;
        }
    }
}
