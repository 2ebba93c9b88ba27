/*
 * Checks how AppConfiguration and TransferConfig load the bundled config asset. It also checks
 * what a simulated process restart keeps, and how later parses and a debug API domain override
 * earlier values. Each test first calls TestBackend.restartProcess, so no singleton parsed by
 * another test carries over. No BackendServer is started, since only parsing, saving and reading
 * back are exercised.
 */
package com.garmeren.android;

import com.garmeren.android.transfer.TransferConfig;
import com.garmeren.android.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    /**
     * Reads the bundled config asset as one string, the same JSON that TestBackend.start gives to
     * both parsers.
     */
    private static String asset() throws Exception {
        return FileUtil.convertStreamToString(RuntimeEnvironment.getApplication().getAssets().open(TestBackend.ASSET));
    }

    @Test
    public void bundledConfigFillsBothAndWhatIsSavedOutlivesARestart() throws Exception {
        TestBackend.restartProcess();
        String json = asset();
        // Both singletons parse the same JSON and each takes its own keys, so the upload domain is
        // read from TransferConfig, not AppConfiguration.
        AppConfiguration.get().parseInitData(json);
        TransferConfig.get().parseInitData(json);
        assertEquals("localhost:18765", AppConfiguration.get().getApiDomain());
        assertEquals(Long.valueOf(3001), AppConfiguration.get().homeId);
        assertEquals("localhost:18765/upload", TransferConfig.get().getS3Domain());

        AppConfiguration.get().GID = 1001L;
        // save has to run before restartProcess, which drops both instances and the DAO memory;
        // the asserts after it therefore read values loaded back from what was saved.
        AppConfiguration.save();
        TestBackend.restartProcess();
        assertEquals(Long.valueOf(1001), AppConfiguration.get().GID);
        assertEquals(Long.valueOf(3002), AppConfiguration.get().discoverId);
        assertEquals("localhost:18765/upload", TransferConfig.get().getS3Domain());
    }

    @Test
    public void laterConfigsOverrideOnlyTheirOwnKeysAndTheDebugApiWinsUntilCleared() throws Exception {
        TestBackend.restartProcess();
        AppConfiguration config = AppConfiguration.get();
        config.parseInitData(asset());
        // A partial JSON: homeId becomes 5 and the explicit null clears moreId, while discoverId,
        // absent here, keeps 3002 from the asset.
        config.parseInitData("{\"homeId\": 5, \"moreId\": null}");
        assertEquals(Long.valueOf(5), config.homeId);
        assertNull(config.moreId);
        assertEquals(Long.valueOf(3002), config.discoverId);

        // A debug API domain takes precedence in getApiDomain; setting it back to null falls back
        // to the parsed apiDomain.
        config.setDebugApi("localhost:1");
        assertEquals("localhost:1", config.getApiDomain());
        config.setDebugApi(null);
        assertEquals("localhost:18765", config.getApiDomain());
    }
}
