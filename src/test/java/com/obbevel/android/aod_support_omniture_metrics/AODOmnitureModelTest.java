/*
 * Tracks a model's states and actions through AODOmnitureModel, using a mapping built inline, and
 * then reads back the hits the Adobe library logged. The states mix an unmapped entry, one mapped
 * with a name template and dimensions, and one mapped bare. Hits are collected from the library's
 * debug log, so debug logging must be switched on before anything is tracked.
 */
package com.obbevel.android.aod_support_omniture_metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.mobile.Config;
import com.obbevel.android.aodlib.AODAppDriver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Omniture mapping (ADBMobileConfigMetricsMappings.json): the states and actions a model names are
 * tracked in the Adobe library under their mapped names, with their variables filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AODOmnitureModelTest {

    /** The analytics hits the Adobe library queued (it logs each with debug logging on). */
    private static List<String> adobeHits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ADBMobile")) {
            // The library also queues lifecycle hits of its own; these are skipped so that only
            // the tracked states and actions are counted.
            if (item.msg.contains("Request Queued") && !item.msg.contains("internalaction=Lifecycle")) {
                hits.add(item.msg);
            }
        }
        return hits;
    }

    @Test
    public void mappedStatesAndActionsAreTrackedWithTheirVariablesAndUnmappedOnesAreNot() throws Exception {
        // Without debug logging no "Request Queued" lines are written, and adobeHits would stay
        // empty.
        Config.setDebugLogging(true);
        // The {{name}} placeholders are filled from the variables object below: title and section
        // resolve, absent does not, and eVar1 is a literal value.
        AODOmnitureMappingDef mapping = new AODOmnitureMappingDef(new JSONObject("{"
                + "\"states\": {\"section\": {\"stateName\": \"{{title}}\", \"dimensions\": {\"prop1\": \"{{section}}\", \"prop3\": \"{{absent}}\", \"eVar1\": \"aod app\"}},"
                + " \"bare\": {}},"
                + "\"actions\": {\"open\": {\"actionName\": \"article opened\", \"dimensions\": {\"prop2\": \"{{title}}\"}}}}"));
        JSONObject variables = new JSONObject("{\"title\": \"Science\", \"section\": \"news\"}");

        // Of three states and two actions, the two unmapped entries send nothing, which leaves
        // three hits: section, bare, then open.
        AODOmnitureModel model = new AODOmnitureModel(new JSONObject("{\"states\": [\"unmapped\", \"section\", \"bare\"], \"actions\": [\"open\", \"unmapped\"]}"), variables, mapping);
        model.logState();
        model.logAction();
        // Hits are sent off the main thread, so the looper runs in 100 ms steps until three hits
        // appear, or for at most 50 steps.
        for (int i = 0; i < 50 && adobeHits().size() < 3; i++) {
            AODAppDriver.idle(100);
        }
        // An extra 300 ms gives any further hit time to arrive, so a count of exactly three also
        // shows that the unmapped entries sent nothing.
        AODAppDriver.idle(300);

        List<String> hits = adobeHits();
        assertEquals(hits.toString(), 3, hits.size());
        // the state's name and dimensions from the variables; an absent variable is empty, which the library drops
        assertTrue(hits.get(0), hits.get(0).contains("pageName=Science") && hits.get(0).contains("prop1=news")
                && hits.get(0).contains("eVar1=aod%20app") && !hits.get(0).contains("prop3"));
        // a state mapped without a name keeps its own
        assertTrue(hits.get(1), hits.get(1).contains("pageName=bare"));
        // The mapped action name replaces "open", and its space is URL-encoded as %20.
        assertTrue(hits.get(2), hits.get(2).contains("action=article%20opened") && hits.get(2).contains("prop2=Science"));
    }
}
