package com.vivo.upslide.qs.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.UserInfo;
import android.os.UserManager;

import com.vivo.upslide.progress.PanelHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/** The pay and scan tiles ask the quick-pay service for a function of the pay app. */
@RunWith(RobolectricTestRunner.class)
public class PayTilesTest extends TileTestSupport {

    private void assertQuickPayFunction(String tile, String functionId, boolean cloneApp) {
        tap(tile);
        Intent service = nextService();
        assertEquals("com.vivo.quickpay", service.getPackage());
        assertEquals(functionId, service.getStringExtra("functionId"));
        assertEquals(cloneApp, service.getBooleanExtra("startDoubleApp", !cloneApp));
    }

    /** The device gets a clone profile with WeChat in it; the panel starts again on it. */
    private void addCloneWechat() {
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).addProfile(0, 999, "clone", 0);
        for (UserInfo user : users.getProfiles(0)) {
            if (user.id == 999) {
                user.userType = UserManager.USER_TYPE_PROFILE_CLONE;
            }
        }
        IPackageManager packages = (IPackageManager) Proxy.newProxyInstance(
                IPackageManager.class.getClassLoader(), new Class<?>[] {IPackageManager.class},
                (proxy, method, args) -> "isPackageAvailable".equals(method.getName()) ? Boolean.TRUE : null);
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packages);
        startPanel();
    }

    @Test
    public void alipayPayTapOpensThePayCode() {
        assertQuickPayFunction("alipay_pay", "-5", false);
    }

    @Test
    public void alipayScanTapOpensTheScanner() {
        assertQuickPayFunction("alipay_scan", "10", false);
    }

    @Test
    public void wechatPayTapOpensThePayCode() {
        assertQuickPayFunction("wechat_pay", "-10", false);
    }

    @Test
    public void wechatScanTapOpensTheScanner() {
        assertQuickPayFunction("wechat_scan", "5", false);
    }

    @Test
    public void cloneWechatPayTapOpensTheCloneAppsPayCode() {
        addCloneWechat();
        assertQuickPayFunction("swechat_pay", "-10", true);
    }

    @Test
    public void cloneWechatScanTapOpensTheCloneAppsScanner() {
        addCloneWechat();
        assertQuickPayFunction("swechat_scan", "5", true);
    }

    @Test
    public void payTileWithoutItsAppOffersTheAppInTheStore() {
        shadowOf(app.getPackageManager()).removePackage("com.eg.android.AlipayGphone");
        tap("alipay_pay");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PanelHarness.idleFor(0);
        assertEquals("market://details?id=com.eg.android.AlipayGphone", nextActivity().getDataString());
        assertNull(nextService());
    }
}
