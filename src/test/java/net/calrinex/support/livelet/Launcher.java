package net.calrinex.support.livelet;

import static net.calrinex.support.livelet.SupportServerRule.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import net.calrinex.support.livelet.gui.MainActivity;
import net.calrinex.support.livelet.managers.FragmentStackManager;

/**
 * Starts the app in Robolectric, its host: mvn -q test -Dtest=Launcher [-Dcode=123456]. With a code
 * it types it and presses Connect, then prints the screen's texts and writes it to
 * target/launcher.png. Needs the support server's stand-in running (see README).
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
            Fragment first = FragmentStackManager.getInstance().peekTop();
            EditText codeView = activity.findViewById(R.id.et_session_code);
            codeView.setText(code);
            activity.findViewById(R.id.btn_connect).performClick();
            waitFor(() -> codeView.getError() != null || FragmentStackManager.getInstance().peekTop() != first
                    && FragmentStackManager.getInstance().peekTop().isResumed());
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/launcher.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/launcher.png");
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        if (!view.isShown())
            return;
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
