/*
 * Checks values the library exposes and reports. It covers the CUID, the library version, and the
 * custom channel, model, platform and uid in the login report. It also checks a flag file that
 * switches debug logging on.
 */
package com.nd.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import com.baidu.android.bba.common.util.CommonParam;
import com.nd.analytics.core.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class DeviceTest extends HostTestBase {

    @Test
    public void getCuidGivesTheDeviceIdLibrarysId() {
        initialize();
        // The CUID is 32 uppercase hex characters and equals what CommonParam.getCUID gives for
        // the same context.
        assertTrue(NdAnalytics.getCUID(app).matches("[0-9A-F]{32}"));
        assertEquals(CommonParam.getCUID(app), NdAnalytics.getCUID(app));
    }

    @Test
    public void getVersionGivesTheLibrarysVersion() {
        assertEquals("V2.3", NdAnalytics.getVersion());
    }

    @Test
    public void uidAndCustomValuesReachTheLoginReport() throws Exception {
        // Set before initialize, and read by LoginUploadTask when the first session sends its
        // login report.
        NdAnalytics.setCustomParamBuilder(new CustomParamBuilder().setChannel("custom-channel")
                .setModel("custom-model").setPlatformType(CustomParamBuilder.PLATFORM_PAD));
        initialize();
        NdAnalytics.setUid("user-5");
        NdAnalytics.onStartSession(app);
        idle();

        JSONObject login = reports(AppConfig.appUseUrl).get(0);
        assertEquals("custom-channel", login.getString("channel"));
        assertEquals("custom-model", login.getString("model"));
        assertEquals(CustomParamBuilder.PLATFORM_PAD, login.getInt("platform"));
        assertEquals("user-5", login.getString("uid"));
    }

    @Test
    public void aFlagFileNamedAfterTheDayTurnsTheDebugLogOn() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long millis = System.currentTimeMillis();
        // The flag file's name is the start of the current UTC day in milliseconds with every 0
        // removed; for example, millis 172900000 gives 172800000 and the name "1728".
        String day = String.valueOf(millis - millis % 86400000L).replace("0", "");
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        assertTrue(new File(storage, day).createNewFile());

        initialize();
        idle();

        boolean logged = false;
        // A DEBUG line starting with "Verify Table:" under tag 9Analytics shows that logging was
        // switched on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("9Analytics")) {
            logged |= item.type == Log.DEBUG && item.msg.startsWith("Verify Table:");
        }
        assertTrue(logged);
    }
}
