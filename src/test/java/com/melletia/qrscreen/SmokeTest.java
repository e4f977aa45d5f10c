package com.melletia.qrscreen;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void res() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(Ui.BG, c.getColor(R.color.bg));
        assertEquals("QR Screen", c.getString(R.string.app_name));
    }
}
