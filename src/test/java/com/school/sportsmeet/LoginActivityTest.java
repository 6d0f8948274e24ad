package com.school.sportsmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test public void blankFormIsRefused() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(a.isFinishing());
        ((Button) a.findViewById(R.id.btnLogin)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("请填写学校项目地址、账号和密码", ShadowToast.getTextOfLatestToast());
    }
}
