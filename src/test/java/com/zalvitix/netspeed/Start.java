package com.zalvitix.netspeed;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, not a test: opens the manifest's launcher activity with its launch intent, as
 * Android would, in Robolectric with the Play Store stand-in, and prints what the screen shows.
 * Run it alone: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        // Sends Log output to the console next to the printed screen.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher activity, and the next line then throws
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling lets billing answers posted to the main looper fill the screen before it is
        // printed.
        shadowOf(getMainLooper()).idle();

        System.out.println("Screen: " + launcher.getSimpleName());
        // The launcher layout has to contain pwyw_options_container and error, or this throws
        // NullPointerException.
        ViewGroup options = activity.findViewById(R.id.pwyw_options_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            System.out.println("Option: " + ((TextView) options.getChildAt(i)).getText());
        }
        TextView error = activity.findViewById(R.id.error);
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + error.getText());
        }
    }
}
