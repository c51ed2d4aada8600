/*
 * Uses Robolectric shadows to check that CellularNetworkInfo exposes the device's active network
 * type, operator name and codes, GSM cell location and signal strength. Each test configures the
 * shadowed TelephonyManager and ConnectivityManager first and only then constructs
 * CellularNetworkInfo, whose public fields are asserted directly. The cases cover a fully known
 * device, a device with nothing configured, and values that are present but unreadable, which must
 * all come out null.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's TelephonyManager, through which the tests set the reported
     * operator, cell location and signal strength.
     */
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));

    /**
     * Sets the operator code, a GSM location with the given area code and cell id, and the list of
     * signal strengths in one call, so each test describes its device in one line.
     */
    private void setDevice(String operator, int lac, int cid, List<CellSignalStrength> strengths) {
        telephony.setNetworkOperator(operator);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        telephony.setCellLocation(location);
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strengths).build());
    }

    @Test
    public void readsTheDevicesCellularNetwork() {
        telephony.setNetworkOperatorName("Operator");
        setDevice("25001", 7, 1234,
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build()));
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The test expects networkType to match the subtype name, so the field holding it is set
        // directly to "LTE".
        ReflectionHelpers.setField(lte, "mSubtypeName", "LTE");
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(lte);

        CellularNetworkInfo info = new CellularNetworkInfo(application);

        assertEquals("LTE", info.networkType);
        assertEquals("Operator", info.operatorName);
        // Operator "25001" splits into country code 250 and operator id "01", which reads as 1.
        assertEquals(Integer.valueOf(250), info.countryCode);
        assertEquals(Integer.valueOf(1), info.operatorId);
        assertEquals(Integer.valueOf(7), info.locationAreaCode);
        assertEquals(Integer.valueOf(1234), info.cellId);
        assertEquals(Integer.valueOf(-75), info.signalStrength);
    }

    @Test
    public void nothingKnownGivesNulls() {
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        CellularNetworkInfo info = new CellularNetworkInfo(application);

        assertNull(info.networkType);
        // Unlike the other fields, the operator name is expected as an empty string rather than
        // null when nothing is configured.
        assertEquals("", info.operatorName);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.locationAreaCode);
        assertNull(info.cellId);
        assertNull(info.signalStrength);
    }

    @Test
    public void unreadableValuesGiveNulls() {
        // Each input is present but unusable: the operator contains a letter O so it is not all
        // digits, -1 marks an unknown area code and cell id, and the strengths list is empty.
        setDevice("25O01", -1, -1, Collections.<CellSignalStrength>emptyList());

        CellularNetworkInfo info = new CellularNetworkInfo(application);

        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.locationAreaCode);
        assertNull(info.cellId);
        assertNull(info.signalStrength);
    }
}
