package host;

/*
 * Host stand-in: starts the app the way Android would, with Robolectric as the device. It starts
 * the backend stand-in on 127.0.0.1, points ApiService at it, lets Robolectric create the
 * Application from the manifest and then the launcher activity, waits for the first loads, prints
 * what each tab shows and writes target/appstore-start.png. Run it with the README's start command.
 */

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvalin.appstore.ApiService;
import com.lanvalin.appstore.MainActivity;
import com.lanvalin.appstore.R;
import com.lanvalin.appstore.ThemeManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.StubBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land")
public class Launch {

    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Before the Application starts, so its start-up report reaches the stand-in.
        backend = StubBackend.start(0, StubBackend.defaultData());
        ApiService.setBaseUrl(backend.baseUrl());
        System.out.println("Backend stand-in at " + backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        if ("modern".equals(System.getProperty("style"))) {
            ThemeManager.setStyle(RuntimeEnvironment.getApplication(), ThemeManager.STYLE_MODERN);
        }
        // Android creates the manifest's content providers at start; Robolectric's test host doesn't.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(R.id.contentFrame);
        RecyclerView apps = activity.findViewById(R.id.recommendRecycler);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        settle(activity, () -> apps.getAdapter() != null && grid.getAdapter() != null
                && grid.getAdapter().getItemCount() > 0);

        int[] tabs = {R.id.tabRecommend, R.id.tabCategory, R.id.tabMine};
        for (int tab : tabs) {
            TextView tabView = activity.findViewById(tab);
            tabView.performClick();
            settle(activity, () -> true);
            System.out.println("=== " + tabView.getText() + " ===");
            print(content);
        }
        activity.findViewById(R.id.tabRecommend).performClick();
        settle(activity, () -> true);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/appstore-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper until the condition holds (or 10 s pass), then lays the window out. */
    private static void settle(MainActivity activity, java.util.function.BooleanSupplier condition)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
    }

    /** Prints the text of every shown TextView, one line each. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
