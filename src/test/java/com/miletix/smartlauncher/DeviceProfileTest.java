/*
 * Checks the launcher's grid arithmetic on a 411 by 731 screen at mdpi, where one dp is one pixel,
 * so dp sizes compare directly with pixel results. grid builds a DynamicGrid for that size from a
 * map of stored cell parameters and returns its DeviceProfile. The tests read the workspace and
 * hotseat CellParams, change fields on them, then call updateCellParams or
 * updateAvailableDimensions so the derived cell and icon sizes are computed again.
 */
package com.miletix.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** The grid arithmetic, driven as the onboarding, the importer and the settings pages drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class DeviceProfileTest {

    private Context context;
    private Resources res;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        res = context.getResources();
    }

    /** A 411x731 dp screen: the "tall phone" of the table (6 rows, 5 columns, 60 dp icons). */
    private DeviceProfile grid(HashMap<DeviceProfile.ParamType, CellParams> stored) {
        // All three size pairs get the same 411x731, so every size the grid is given describes the
        // same screen.
        return new DynamicGrid(context, res, 411, 731, 411, 731, 411, 731, stored).getDeviceProfile();
    }

    @Test
    public void cellsDivideTheSpaceBetweenSearchBarAndHotseat_andSettingsPreviewsEditAClone() {
        DeviceProfile profile = grid(new HashMap<DeviceProfile.ParamType, CellParams>());
        CellParams workspace = profile.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        CellParams hotseat = profile.getCellParamsForType(DeviceProfile.ParamType.HOTSEAT);
        assertEquals(6f, workspace.numRows, 0f);
        assertEquals(5f, workspace.numColumns, 0f);
        assertFalse(hotseat.enabled);
        assertFalse(hotseat.showLabels);

        Rect pad = profile.getWorkspacePadding();
        // Cell width is the padded width split over 5 columns, rounded down by integer division;
        // cell height is the padded height split over 6 rows the same way.
        assertEquals((411 - pad.left - pad.right) / 5, workspace.getCellWidthPx());
        assertEquals((731 - pad.top - pad.bottom) / 6, workspace.getCellHeightPx());
        // At mdpi the 60 dp icon is 60 px.
        assertEquals(60, workspace.getIconSizePx());

        // The dock shown: its bar takes room from the desktop's cells.
        int heightWithoutDock = workspace.getCellHeightPx();
        // The flag is set on the returned CellParams and handed back through updateCellParams,
        // which must then shrink the workspace's cell height.
        hotseat.enabled = true;
        profile.updateCellParams(context, DeviceProfile.ParamType.HOTSEAT, hotseat);
        assertTrue(workspace.getCellHeightPx() < heightWithoutDock);

        // The desktop settings page works on a copy built from the live profile.
        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        profiles.add(profile);
        // The copy is built from the live profile's sizes and cell parameter map. Setting the
        // copy's workspace to 4 columns gives a width of the padded width over 4, while the live
        // profile keeps 5 columns, so the two profiles do not share their CellParams.
        DeviceProfile copy = new DeviceProfile(context, profiles, profile.minWidthDps, profile.minHeightDps,
                profile.widthPx, profile.heightPx, profile.availableWidthPx, profile.availableHeightPx,
                profile.getCellParamsMap(), res);
        assertEquals(profile.numBaseColumns, copy.numBaseColumns, 0f);
        CellParams copyParams = copy.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        copyParams.numColumns = 4;
        copy.updateCellParams(context, DeviceProfile.ParamType.WORKSPACE, copyParams);
        assertEquals((411 - pad.left - pad.right) / 4, copyParams.getCellWidthPx());
        assertEquals(5f, workspace.numColumns, 0f);
    }

    @Test
    public void storedSettingsOverrideTheBase_andMaxIconScaleShrinksWithTheCells() {
        // As the layout settings store them: unset counts are -1.
        CellParams stored = new CellParams();
        // With rows and columns unset the base 6 by 5 stays, while the stored scale applies: 60 x
        // 0.8 = 48 px.
        stored.numRows = -1;
        stored.numColumns = -1;
        stored.iconScale = 0.8f;
        HashMap<DeviceProfile.ParamType, CellParams> map = new HashMap<>();
        map.put(DeviceProfile.ParamType.WORKSPACE, stored);
        DeviceProfile profile = grid(map);
        CellParams workspace = profile.getCellParamsForType(DeviceProfile.ParamType.WORKSPACE);
        assertEquals(6f, workspace.numRows, 0f);
        assertEquals(5f, workspace.numColumns, 0f);
        assertEquals(48, workspace.getIconSizePx());

        // The importer resizes the grid and reads the new maximum scale.
        float maxBefore = profile.getMaxWorkspaceIconScale(context);
        workspace.numColumns = 10;
        workspace.numRows = 12;
        // The counts were set directly on the fields, so the sizes are computed again before the
        // new maximum is read.
        profile.updateAvailableDimensions(context);
        float maxAfter = profile.getMaxWorkspaceIconScale(context);
        assertTrue(maxAfter < maxBefore);
        // An icon never grows past its cell.
        assertEquals(Math.round(60 * Math.min(0.8f, maxAfter)), workspace.getIconSizePx());
        assertTrue(workspace.getIconSizePx() < workspace.getCellWidthPx());
    }
}
