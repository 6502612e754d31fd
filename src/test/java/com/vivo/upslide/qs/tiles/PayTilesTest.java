package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pay and scan tiles ask the quick-pay service for a function of the pay app. */
@RunWith(RobolectricTestRunner.class)
public class PayTilesTest extends TileTestSupport {

    private void assertQuickPayFunction(String tile, String functionId) {
        tap(tile);
        Intent service = nextService();
        assertEquals("com.vivo.quickpay", service.getPackage());
        assertEquals(functionId, service.getStringExtra("functionId"));
        assertFalse(service.getBooleanExtra("startDoubleApp", true));
    }

    @Test
    public void alipayPayTapOpensThePayCode() {
        assertQuickPayFunction("alipay_pay", "-5");
    }

    @Test
    public void alipayScanTapOpensTheScanner() {
        assertQuickPayFunction("alipay_scan", "10");
    }

    @Test
    public void wechatPayTapOpensThePayCode() {
        assertQuickPayFunction("wechat_pay", "-10");
    }

    @Test
    public void wechatScanTapOpensTheScanner() {
        assertQuickPayFunction("wechat_scan", "5");
    }
}
