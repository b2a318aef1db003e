/*
 * Runs Main against the server that the planserver property names and lets the main looper and
 * background loading run for about ten seconds. It then prints each visible, non-empty text in the
 * view tree, depth first. It asserts nothing.
 */
package de.obbelix.TUCMensa;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.obbelix.TUCMensa.Activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Main under Robolectric, the app's host here, lets it load for ten seconds and prints the
 * texts it shows: mvn -q test -Dtest=Start -Dplanserver=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void main() throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // 100 rounds of 100 ms of looper time plus 100 ms of real sleep give background tasks time
        // to finish and post their results back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
