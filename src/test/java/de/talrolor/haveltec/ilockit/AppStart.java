package de.talrolor.haveltec.ilockit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.lock.StandInLock;

/**
 * The README's start command, `mvn -B -q test -Dtest=AppStart`; not a test (its name is outside
 * surefire's default includes, so the test run leaves it out). It starts the app in Robolectric from
 * its launcher with the stand-in server and a stand-in lock in range, opens the activities the app
 * starts as Android would, and prints the activity on screen with its visible texts. Where
 * Robolectric's native graphics library is at hand for this machine it also saves a picture of the
 * screen to target/app-start.png.
 */
@RunWith(AppStart.Runner.class)
public class AppStart {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void start() throws Exception {
        app.server();
        new StandInLock(StandInLock.Type.CLASSIC, "C0:FF:EE:00:00:01").setInRange(true);
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        try {
            Activity activity = null;
            while (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                started.add(Robolectric.buildActivity(type, intent).setup());
                app.idle();
                activity = started.get(started.size() - 1).get();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            visibleTexts(screen, texts);
            System.out.println("On screen: " + activity.getClass().getName());
            for (String text : texts) {
                System.out.println("  | " + text.replace("\n", "\n  | "));
            }
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
                Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(picture));
                File file = new File("target/app-start.png");
                try (OutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: " + file.getAbsolutePath());
            } else {
                System.out.println("No picture: Robolectric's native graphics library is missing for "
                        + Runner.platform() + ".");
            }
        } finally {
            for (ActivityController<? extends Activity> controller : started) {
                controller.close();
            }
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Robolectric's runner, in native graphics mode where its library for this machine is at hand. */
    public static class Runner extends RobolectricTestRunner {

        static {
            boolean nativeLibrary = Runner.class.getClassLoader().getResource("native/" + platform() + "/") != null;
            System.setProperty("robolectric.graphicsMode", nativeLibrary ? "NATIVE" : "LEGACY");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        static String platform() {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
            return (os.contains("mac") ? "mac" : os.contains("win") ? "windows" : "linux") + "/" + arch;
        }
    }
}
