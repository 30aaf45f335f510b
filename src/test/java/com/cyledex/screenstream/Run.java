package com.cyledex.screenstream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's Run command: opens the app and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Run {
    @Test
    public void open() throws Exception {
        AppHost host = new AppHost();
        System.out.println(host.screen());
        host.close();
    }
}
