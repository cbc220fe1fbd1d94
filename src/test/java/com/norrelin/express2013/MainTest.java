/*
 * Checks that launching Main goes through the loader chain: LoaderActivity.m_Activity and
 * MyLoaderActivity.m_MyExtendedActivity both end up holding that same Main instance.
 */
package com.norrelin.express2013;

import static org.junit.Assert.assertSame;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.norrelin.taxcamera.MyLoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void mainStartsThroughTheLoaderAndHoldsItself() throws Exception {
        Main main = Host.launch();

        assertSame(main, LoaderActivity.m_Activity);
        assertSame(main, MyLoaderActivity.m_MyExtendedActivity);
    }
}
