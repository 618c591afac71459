package fr.jalrevan.pxinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Loads the engine stand-in with the test settings, and plays the user's part on the dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase
{
	static final String SETTINGS = "src/test/resources/pxinapp.settings";

	protected Activity activity;
	protected final List<String> events = new ArrayList<>();

	@Before
	public void startHost()
	{
		System.setProperty("pxinapp.catalog", SETTINGS);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopHost()
	{
		if (PXInapp.setPaymentCallback(null) != PXInapp.RESULT_ERROR_UNINITIALIZED_LIBRARY)
		{
			PXInapp.setDRMCallback(null);
			PXInapp.setUIMode(PXInapp.UI_MODE_INTEGRATED);
			PXInapp.setUICallback(null);
			PXInapp.destroy();
		}
		idle();
	}

	/** Points the engine at the test settings with these lines added (a later line wins). */
	protected static void settings(String... lines) throws IOException
	{
		Path file = Files.createTempFile("pxinapp", ".settings");
		file.toFile().deleteOnExit();
		Files.write(file, Files.readAllLines(Paths.get(SETTINGS)));
		Files.write(file, Arrays.asList(lines), StandardOpenOption.APPEND);
		System.setProperty("pxinapp.catalog", file.toString());
	}

	protected int create(int mode)
	{
		return PXInapp.create(activity, "key", mode, true);
	}

	/** Records what the payment and UI callbacks get, as "payment id result" and "ui id result". */
	protected void listen()
	{
		PXInapp.setPaymentCallback((ip, result) -> events.add("payment " + (ip == null ? -1 : ip.id) + " " + result));
		PXInapp.setUICallback((ip, result) -> events.add("ui " + (ip == null ? -1 : ip.id) + " " + result));
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: the payment callback poll runs on a Timer. */
	protected static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	protected static ViewGroup page()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : (ViewGroup) dialog.findViewById(android.R.id.content);
	}

	/** The views of this kind in the tree, in drawing order. */
	protected static <T extends View> List<T> views(View view, Class<T> kind)
	{
		List<T> views = new ArrayList<>();
		if (kind.isInstance(view))
			views.add(kind.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views.addAll(views(((ViewGroup) view).getChildAt(i), kind));
		return views;
	}

	protected static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		for (TextView text : views(view, TextView.class))
			texts.add(text.getText().toString());
		return texts;
	}

	/** Lifts a finger from the button with this text, as a user's touch ends. */
	protected static void touch(View page, String text)
	{
		for (Button button : views(page, Button.class))
			if (button.getText().toString().equals(text))
			{
				long now = SystemClock.uptimeMillis();
				button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
				idle();
				return;
			}
		throw new AssertionError("no button " + text + " in " + texts(page));
	}
}
