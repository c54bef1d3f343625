/*
 * Checks where NdAnalytics.getChannel finds the channel: the app's assets, the channel.ini copy
 * cached in private files, and a channel from CustomParamBuilder, which takes precedence over
 * both.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.InputStream;

public class ChannelTest extends HostTestBase {

    @Test
    public void theCustomChannelWinsOverTheAssetsChannel() throws Exception {
        initialize();
        assertEquals("asset-channel", NdAnalytics.getChannel(app));
        // initialize also copies the asset channel into channel.ini, for use when assets can't be
        // read.
        InputStream cached = app.openFileInput("channel.ini");
        assertEquals("asset-channel", new String(cached.readAllBytes()));
        cached.close();

        NdAnalytics.setCustomParamBuilder(new CustomParamBuilder().setChannel(" custom "));
        // The custom value is trimmed before use.
        assertEquals("custom", NdAnalytics.getChannel(app));
    }

    @Test
    public void theCachedChannelServesWhenTheAssetCantBeRead() throws Exception {
        FileOutputStream out = app.openFileOutput("channel.ini", Context.MODE_PRIVATE);
        out.write("cached-channel".getBytes());
        out.close();
        // getApplicationContext returns the wrapper itself, so the library keeps using a context
        // whose assets are null instead of reaching the real app.
        Context withoutAssets = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return null;
            }
        };

        initialize(withoutAssets, APP_KEY);

        assertEquals("cached-channel", NdAnalytics.getChannel(withoutAssets));
    }
}
