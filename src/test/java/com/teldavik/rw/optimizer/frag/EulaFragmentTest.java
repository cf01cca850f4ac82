/*
 * Checks that tapping the terms text on the EULA screen puts the whole raw eula resource into
 * txt_eula. The phone is made supported by setting Build.PRODUCT to the first supported_products
 * entry. The main looper is idled after setup and after the click, so posted fragment work has run
 * before the view is read.
 */
package com.teldavik.rw.optimizer.frag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EulaFragmentTest {

	@Test
	public void termsLinkShowsTheFullText() throws Exception {
		// Uses the first entry of supported_products; an empty array would throw here.
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT",
				RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.supported_products)[0]);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.txt_terms).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String text;
		// Reads the raw resource in full as UTF-8. The view must match it exactly, whitespace
		// included.
		try (InputStream in = activity.getResources().openRawResource(R.raw.eula)) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(text, ((TextView) activity.findViewById(R.id.txt_eula)).getText().toString());
	}
}
