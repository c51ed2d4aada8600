/*
 * Takes a one-time snapshot of the device's cellular state when constructed: the type of the
 * active network connection plus operator, country, cell, area and signal values from the
 * telephony reader. All fields are final and any of them may be null. toString turns the non-empty
 * values into key–value pairs joined by a delimiter, with every key, separator and delimiter
 * string produced by StringDecoder.decrypt.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.NetworkConnection;
import com.yandex.metrica.impl.TelephonyReader;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {

    public final String networkType;
    public final String operatorName;
    public final Integer operatorId;
    public final Integer countryCode;
    public final Integer cellId;
    public final Integer locationAreaCode;
    public final Integer signalStrength;

    /**
     * Both sources are read once here; networkType is null when no active connection is reported,
     * and the telephony getters' results are stored as returned, so their nulls carry into the
     * fields.
     */
    public CellularNetworkInfo(Context context) {
        TelephonyReader.CellData cellData = TelephonyReader.from(context).read();
        NetworkConnection.Info connection = NetworkConnection.getActive(context);
        networkType = connection != null ? connection.networkType : null;
        operatorName = cellData.getOperatorName();
        operatorId = cellData.getOperatorId();
        countryCode = cellData.getCountryCode();
        cellId = cellData.getCellId();
        locationAreaCode = cellData.getLocationAreaCode();
        signalStrength = cellData.getSignalStrength();
    }

    @Override
    public String toString() {

        // A HashMap has no fixed iteration order, so the pairs in the output need not follow the
        // order of these puts.
        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put(StringDecoder.decrypt(""), networkType);
        resultMap.put(StringDecoder.decrypt(""), operatorName);
        // Absent integers map to null rather than the text "null", so the emptiness check below
        // drops them.
        resultMap.put(StringDecoder.decrypt(""), countryCode != null ? String.valueOf(countryCode) : null);
        resultMap.put(StringDecoder.decrypt(""), operatorId != null ? String.valueOf(operatorId) : null);
        resultMap.put(StringDecoder.decrypt(""), cellId != null ? String.valueOf(cellId) : null);
        resultMap.put(StringDecoder.decrypt(""), locationAreaCode != null ? String.valueOf(locationAreaCode) : null);
        resultMap.put(StringDecoder.decrypt(""), signalStrength != null ? String.valueOf(signalStrength) : null);

        StringBuilder result = new StringBuilder();
        // The delimiter starts empty and is replaced only after the first pair is written, so a
        // separator goes between pairs and never before the first one.
        String delimiter = "";
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            String value = entry.getValue();
            // TextUtils.isEmpty skips both null and zero-length values, so a field with no value
            // leaves no key in the result.
            if (!TextUtils.isEmpty(value)) {
                result.append(delimiter);
                result.append(entry.getKey());
                result.append(StringDecoder.decrypt(""));
                result.append(value);
                delimiter = StringDecoder.decrypt("");
            }
        }

        return result.toString();
    }


}
