/*
 * Checks AnalysisBarCode on the rules seeded by CollectTest.seed. A barcode is the rule's values
 * joined by the rule's marker, followed by [@] and the rule code; a code without [@] is looked up
 * as a material's own barcode. Each call takes the context, the barcode and a rule type, where
 * empty matches any type.
 */
package com.miravo.util.ic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.miravo.AppDriver;
import com.miravo.CollectTest;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The barcode rules of CollectTest: C1 = material|batch|quantity, C2 = material|serial number, C3 (type 02, marker ##) = bill|material|free item 1|serial code. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisBarCodeTest {

    /**
     * Joins the map size and three fields into one string; a null map would throw here, so it
     * serves only codes that parse.
     */
    private static String values(Context ctx, String barcode) {
        HashMap<String, String> map = AnalysisBarCode.getBarCodeMap(ctx, barcode, "");
        return map.size() + ":" + map.get("cinvcode") + "/" + map.get("vbatchcode") + "/" + map.get("nnum");
    }

    @Test
    public void aBarcodeIsItsRuleValuesJoinedByTheMarkerThenTheRuleCode() {
        AppDriver.reset();
        Context ctx = RuntimeEnvironment.getApplication();
        CollectTest.seed(ctx, "N");
        assertEquals("3:A001/B01/4", values(ctx, "A001|B01|4|[@]C1"));
        // An empty item is kept as an empty string, not dropped.
        assertEquals("3:A001//4", values(ctx, "A001||4|[@]C1"));
        // One item too few, or an unknown rule code, gives null rather than a partial map.
        assertNull("an item too few", AnalysisBarCode.getBarCodeMap(ctx, "A001|B01|[@]C1", ""));
        assertNull("no such rule", AnalysisBarCode.getBarCodeMap(ctx, "A001|B01|4|[@]C9", ""));

        String c3 = "XS0001##A001##red##SN9##[@]C3";
        assertEquals("XS0001", AnalysisBarCode.getVbillno(ctx, c3, ""));
        assertEquals("A001", AnalysisBarCode.getCinvCode(ctx, c3, "02"));
        // Type 01 does not match C3's type 02.
        assertNull("another rule type", AnalysisBarCode.getBarCodeMap(ctx, c3, "01"));
        assertEquals("", AnalysisBarCode.getBillid(ctx, c3, ""));
        // The where fields are material and free item 1, not bill or serial code.
        assertEquals(Arrays.asList("cinvcode", "vfree1"), AnalysisBarCode.getWhereFields(ctx, c3, ""));
        assertTrue(AnalysisBarCode.isSerial(ctx, c3, "") && AnalysisBarCode.isOneHas(ctx, c3, "") && !AnalysisBarCode.isLsh(ctx, c3, ""));
        assertTrue(AnalysisBarCode.isLsh(ctx, "A001|L0001|[@]C2", "") && AnalysisBarCode.isOneHas(ctx, "A001|L0001|[@]C2", ""));
        assertFalse(AnalysisBarCode.isOneHas(ctx, "A001|B01|4|[@]C1", ""));

        assertEquals("a material's own barcode", "A001", AnalysisBarCode.getCinvCode(ctx, "6901", ""));
        assertEquals(Arrays.asList("cinvcode"), AnalysisBarCode.getWhereFields(ctx, "A001", ""));
        // An unknown plain code gives an empty material and no where fields, not null.
        assertEquals("", AnalysisBarCode.getCinvCode(ctx, "NOPE", ""));
        assertTrue(AnalysisBarCode.getWhereFields(ctx, "NOPE", "").isEmpty());
    }
}
