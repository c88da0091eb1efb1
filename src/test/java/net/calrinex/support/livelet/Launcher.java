package net.calrinex.support.livelet;

import static net.calrinex.support.livelet.SupportServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import net.calrinex.support.livelet.data.ChatMessage;
import net.calrinex.support.livelet.gui.MainActivity;
import net.calrinex.support.livelet.managers.FragmentStackManager;

/**
 * Starts the app in Robolectric, its host: mvn -q test -Dtest=Launcher [-Dcode=123456] [-Dseconds=N].
 * With a code it types it and presses Connect, then prints the screen's texts and writes it to
 * target/launcher.png. With seconds it keeps the app running that long and does so again whenever
 * the screen on top or the chat list changes. Needs the support server's stand-in running (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String code = System.getProperty("code");
        if (code != null) {
            // Taken before the click so the wait can tell a new screen from the code screen.
            Fragment first = FragmentStackManager.getInstance().peekTop();
            EditText codeView = activity.findViewById(R.id.et_session_code);
            codeView.setText(code);
            activity.findViewById(R.id.btn_connect).performClick();
            // Done when the code is rejected, or a different screen is on top and resumed; waitFor
            // fails after 10 s.
            waitFor(() -> codeView.getError() != null || FragmentStackManager.getInstance().peekTop() != first
                    && FragmentStackManager.getInstance().peekTop().isResumed());
        }
        show(activity.getWindow().getDecorView());
        // Without -Dseconds the loop never runs and the app is torn down at once.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 0);
        for (String shown = state(); System.currentTimeMillis() < end; Thread.sleep(100)) {
            // The state is taken before the looper runs, so a new screen is laid out before it is shown.
            String state = state();
            // Advances the main looper by 100 ms so posted replies and events run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!state.equals(shown))
                show(activity.getWindow().getDecorView());
            shown = state;
        }
        controller.pause().stop().destroy();
    }

    private static String state() {
        // Top screen plus each message's name, text and type; a change in any of them prints and
        // draws again.
        StringBuilder state = new StringBuilder(String.valueOf(FragmentStackManager.getInstance().peekTop()));
        for (ChatMessage message : LiveLetApplication.getInstance().messages)
            state.append('\n').append(message.getName()).append(message.getMessage()).append(message.getType());
        return state.toString();
    }

    private static void show(View root) throws Exception {
        print(root);
        // Needs a laid-out view: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Overwritten each time; the target directory has to exist already.
        try (FileOutputStream out = new FileOutputStream(new File("target/launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/launcher.png");
    }

    private static void print(View view) {
        // isShown covers the ancestors too, so a hidden group skips all its children.
        if (!view.isShown())
            return;
        // Empty text views are not printed.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            System.out.println(text.getText() + (text.getError() != null ? "  [" + text.getError() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
