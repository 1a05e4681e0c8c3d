/*
 * Robolectric tests of the ad-free purchase. Each start waits until PurchaseHelper reports billing
 * as available, then drives the purchase through the main screen's menu. The static
 * Inventory.owned map decides what the billing layer reports as bought: left empty, the purchase
 * stays unpaid; filled with free_ads, a PURCHASES_UPDATED broadcast must switch ads off. Results
 * are read from PropertiesManagementService.isFreeAds and the menu's freeAds item.
 */
package com.ixdalio.radiocent.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import com.ixdalio.radiocent.Host;
import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.service.PropertiesManagementService;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** The ad-free purchase over the billing stand-in, which answers unpaid unless this test fills the inventory. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends Host {

    @After
    public void unpaid() {
        // Inventory.owned is static, so it is emptied after each test to keep a purchase from
        // carrying over.
        Inventory.owned.clear();
    }

    private PropertiesManagementService props() {
        return FactoryService.getInstance(app()).getPropertiesMS();
    }

    private MainActivity start() throws Exception {
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        MainActivity main = next(loader, MainActivity.class);
        // Waits up to 5 s, because billing setup finishes after the main screen opens.
        waitFor("billing setup", 5000, () -> PurchaseHelper.getInstance().isAvailable());
        return main;
    }

    private boolean freeAdsOffered(MainActivity main) {
        Menu menu = shadowOf(main).getOptionsMenu();
        // Rebuilds the options menu so the item's visibility reflects the current purchase state.
        main.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.freeAds).isVisible();
    }

    @Test
    public void theMenuItemStartsAPurchaseThatEndsUnpaid() throws Exception {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.freeAds));
        idle();
        // The IabHelper log line is the only sign checked here that a buy intent was built for
        // free_ads.
        assertTrue(ShadowLog.getLogsForTag("IabHelper").stream().anyMatch(l -> l.msg.equals("Constructing buy intent for free_ads")));
        assertFalse(props().isFreeAds());
        assertTrue(freeAdsOffered(main));
    }

    @Test
    public void anOwnedPurchaseSwitchesAdsOffOnThePurchasesUpdatedBroadcast() throws Exception {
        MainActivity main = start();
        assertFalse(props().isFreeAds());
        // The owned entry must be in place before the broadcast, which prompts the app to query
        // the inventory again.
        Inventory.owned.put("free_ads", new Purchase());
        app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertTrue(props().isFreeAds());
        // Once ads are off, the freeAds item must be hidden.
        assertFalse(freeAdsOffered(main));
    }
}
