/*
 * Starts the app once and checks that the home screen shows its heading "Minha estante." in a
 * typeface other than the default, with no "Não foi possível abrir" error among the visible texts.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void finish() {
        Ui.finishAll();
    }

    /**
     * Depth-first text of every visible TextView, editable fields included. A hidden view returns
     * nothing, so its whole subtree is skipped.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    @Test
    public void startsToHomeScreen() {
        Ui ui = Ui.start();
        List<String> shown = texts(ui.activity.getWindow().getDecorView());
        // The collected texts are the failure message, so a failure shows what was on screen
        // instead.
        assertTrue(shown.toString(), shown.contains("Minha estante."));
        TextView heading = ui.find("Minha estante.");
        // A default typeface would mean the app's own font was not applied to the heading.
        assertNotEquals(Typeface.DEFAULT, heading.getTypeface());
        assertFalse(shown.toString().contains("Não foi possível abrir"));
    }
}
