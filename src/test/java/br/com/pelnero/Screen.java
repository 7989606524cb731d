/*
 * Drives Robolectric screens the way a person would. tap finds a shown button by its exact label,
 * looking in the open dialog first, and clicks it. settle then waits for the non-daemon threads
 * the click started and idles the main looper, so their posted results are on screen when texts
 * reads the view tree.
 */
package br.com.pelnero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on the screen: reads its texts, taps a labelled button, waits for the app. */
final class Screen {
    private Screen() {}

    static Set<Thread> threads() { return new HashSet<>(Thread.getAllStackTraces().keySet()); }

    /** Lets the threads started since before end, then runs the main looper. */
    static void settle(Set<Thread> before) throws InterruptedException {
        // Each new thread gets up to 20 s; one still running after that is left alone, and threads
        // alive before the snapshot are never waited on.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !t.isDaemon()) t.join(20000);
        // This runs after the joins, so work that those threads posted to the main thread is
        // handled before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button with that label, in the open dialog first, and waits for what it started. */
    static void tap(Activity a, String label) throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is searched; if it has
        // no such button, the activity is searched next.
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), label) : null;
        if (v == null) v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("No button " + label);
        Set<Thread> before = threads();
        v.performClick();
        settle(before);
    }

    static View find(View v, String label) {
        // The search is depth-first, so the first matching button in child order wins, and the
        // label must equal the text exactly, case included.
        if (v instanceof Button b && b.isShown() && label.contentEquals(b.getText())) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View f = find(g.getChildAt(i), label); if (f != null) return f; }
        return null;
    }

    /** The visible texts, buttons in brackets. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden view yields nothing for its whole subtree, children included.
        if (!v.isShown()) return out;
        if (v instanceof TextView t && t.length() > 0) out.add(v instanceof Button ? "[" + t.getText() + "]" : t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        return out;
    }
}
