package app.ixtarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The packaged raw resources are found under R's ids and parse as their readers expect. */
@RunWith(RobolectricTestRunner.class)
public class PackagedResourcesTest {
    @Test public void shinyCatalogReadsThePackagedList() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(ShinyCatalog.available(context, 25));
        assertFalse(ShinyCatalog.available(context, 9999));
    }
}
