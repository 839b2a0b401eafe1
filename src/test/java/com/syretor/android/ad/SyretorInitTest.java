/*
 * Checks SyretorAdLoader.init against the stored configuration. The first call writes positions
 * and sources into AdConfigDatabase, registers the duapps zone id with PidConfig and passes the
 * channel to DuAdNetwork. A later call with its fourth argument false keeps what is stored until
 * the remote config fetched from adConfigUpdateUrl replaces it. A second test writes a version 1
 * database first, so init has to upgrade it.
 */
package com.syretor.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.PidConfig;
import com.syretor.android.ad.storage.AdConfigDatabase;
import com.syretor.android.ad.storage.AdPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyretorInitTest extends SyretorTestBase {

    @Test
    public void initStoresPlacementsInitsDuAndChecksRemoteConfig() throws Exception {
        AdLoaderConfig config = new AdLoaderConfig();
        config.channel = "store";
        // Calls the four-argument init directly, without the base class's netAPI, with the fourth
        // argument true so the given list is written.
        SyretorAdLoader.init(context, config, adList(
                position("home", 2, source("pubnative", "tok", "z1,z2", 1, 0), source("duapps", "", "137001", 0, 1)),
                position("none", 0, source("admob", "", "", 0, 1))), true);

        AdPosition home = AdConfigDatabase.getInstance(context).getPosition("home");
        assertEquals(2, home.getShowDistance());
        assertEquals("z1,z2", home.getSources().get(0).getZoneId());
        assertTrue(SyretorAdLoader.hasAdSources(context, "home"));
        // a source without zone id is dropped, and its position with it
        assertFalse(SyretorAdLoader.hasAdSources(context, "none"));
        // The duapps source's zone id is registered as a PidConfig entry.
        assertTrue(PidConfig.getInstance(context).hasPid(137001));
        assertEquals("store", DuAdNetwork.getChannel());

        // kept config is not overwritten unless asked to; the remote check replaces it
        server.setAdConfig(adList(position("remote", 0, source("smaato", "pub", "s1", 0, 1))));
        // Points the update URL at the local server, which now answers with the remote list.
        config.adConfigUpdateUrl = server.url("/ad_config");
        SyretorAdLoader.init(context, config, adList(position("other", 0, source("admob", "", "a", 0, 1))), false);
        assertFalse(SyretorAdLoader.hasAdSources(context, "other"));
        // The remote fetch is asynchronous, so await polls for it. Once it lands, home is gone
        // too, which shows the stored list is replaced rather than merged.
        await(() -> SyretorAdLoader.hasAdSources(context, "remote"));
        assertFalse(SyretorAdLoader.hasAdSources(context, "home"));
    }

    @Test
    public void upgradeFromVersionOneRecreatesTables() {
        // Writes a version 1 database that has only a one-column ad_position_table, so the later
        // init must upgrade it before sources can be stored.
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(context, "ad_config_1046", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE ad_position_table(ad_position TEXT)"); }
            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
        // getWritableDatabase forces the file to be created, and closing it lets the library open
        // it afresh.
        v1.getWritableDatabase().close();

        init(adList(position("home", 0, source("admob", "", "a1", 0, 1))));
        assertTrue(SyretorAdLoader.hasAdSources(context, "home"));
    }
}
