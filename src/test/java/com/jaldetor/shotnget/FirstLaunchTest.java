package com.jaldetor.shotnget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jaldetor.shotnget.activity.ShotActivity;
import com.jaldetor.shotnget.util.Var;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void welcomeTermsPasswordThenMainScreen() {
		Phone phone = new Phone().install("secret12");
		phone.front(ShotActivity.class);
		assertFalse("".equals(Var.security.getPwd()));

	}
}
