/*
 * Boots the game once through its desktop launcher and lets JUnit tests drive it as a player
 * would, with every step running on the render thread. `start` launches the app on a daemon
 * thread, waits for `Gdx.app`, then swaps `Gdx.input` for a proxy that answers key and mouse
 * queries from the static `held`, `pressed` and `mouseX`/`mouseY` state. Every other helper goes
 * through `on` or `run`, which post work to the render thread and block until it finishes. The UI
 * helpers walk the current stage's actor tree for visible widgets, then click buttons by their
 * text, type into fields picked by placeholder text and read label text. `start` must be called
 * first, since it sets `game` and `renderThread`.
 */
package com.tutorial.mygame;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntSet;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Starts the game once through its launcher and drives it on its render thread as a player would. */
final class Harness {
    /**
     * Run suffix: the current milliseconds mod 1,000,000 written in base 36, at most four
     * characters; for example 123456 gives "2n9c". Names built from it differ from those
     * registered by an earlier run against the same data.
     */
    static final String RUN = Long.toString(System.currentTimeMillis() % 1000000, 36);
    /**
     * Null until `start` sets it, and `start` returns early once it is set.
     */
    static Main game;
    /**
     * Captured inside the first `run`, so `on` can tell when it is already on the render thread.
     */
    static Thread renderThread;
    /**
     * Key codes the proxy reports through `isKeyPressed` while `hold` fills this set.
     */
    static final IntSet held = new IntSet();
    /**
     * Key codes the proxy reports through `isKeyJustPressed`. `render` empties it after each
     * frame.
     */
    static final IntSet pressed = new IntSet();
    /**
     * Cursor position returned by the no-argument `getX()` and `getY()`; 640, 400 is the middle of
     * the 1280x800 window.
     */
    static int mouseX = 640, mouseY = 400;

    private Harness() {
    }

    /**
     * Synchronized, so concurrent callers launch the app at most once. Later calls return the game
     * already running.
     */
    static synchronized Main start() throws Exception {
        if (game != null) return game;
        Thread thread = new Thread(() -> DesktopLauncher.main(new String[0]));
        // A daemon thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
        while (Gdx.app == null) Thread.sleep(20);
        // Keys and the mouse come from the test, everything else from the backend's own Input
        run(() -> {
            game = (Main) Gdx.app.getApplicationListener();
            renderThread = Thread.currentThread();
            // The backend's own Input, kept so the proxy can delegate every call it does not
            // handle itself.
            Input real = Gdx.input;
            Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class}, (p, m, a) -> {
                // The switch key is the method name plus its argument count, so `getX()` becomes
                // "getX0" while `getX(int pointer)` becomes "getX1" and falls through to the
                // backend. A proxy gets a null argument array for no-argument methods, hence the
                // null check.
                switch (m.getName() + (a == null ? 0 : a.length)) {
                    case "isKeyPressed1": return held.contains((Integer) a[0]);
                    case "isKeyJustPressed1": return pressed.contains((Integer) a[0]);
                    case "getX0": return mouseX;
                    case "getY0": return mouseY;
                    // Includes `get`/`setInputProcessor`, so the screens still register their own
                    // input with the backend.
                    default: return m.invoke(real, a);
                }
            });
        });
        return game;
    }

    static String user(String name) {
        return name + RUN;
    }

    /**
     * Runs the step inline when already on the render thread, because posting it and then waiting
     * would block that thread on itself. Waits at most 60 seconds; a timeout is rethrown as a
     * RuntimeException. Errors from the step, such as JUnit assertion failures, are rethrown
     * unchanged so they report as test failures; other exceptions are wrapped.
     */
    static <T> T on(Callable<T> step) {
        FutureTask<T> task = new FutureTask<>(step);
        if (Thread.currentThread() == renderThread) task.run();
        else Gdx.app.postRunnable(task);
        try {
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void run(Runnable step) {
        on(() -> {
            step.run();
            return null;
        });
    }

    // Frames of the current screen, on the render thread; the keys are just pressed in the first one
    static void render(int frames, float delta, int... keys) {
        // Added before the loop, so only the first frame's update sees them.
        for (int k : keys) pressed.add(k);
        for (int i = 0; i < frames; i++) {
            game.getScreen().render(delta);
            pressed.clear();
        }
    }

    static void press(int... keys) {
        // One frame at 1/60 s.
        run(() -> render(1, 1 / 60f, keys));
    }

    static void frames(int count, float delta) {
        run(() -> render(count, delta));
    }

    /**
     * The key stays down for every frame, each 0.05 s long; for example `hold(key, 20)` covers one
     * second of game time. Clearing afterwards empties the whole set, not just this key.
     */
    static void hold(int key, int frames) {
        run(() -> {
            held.add(key);
            render(frames, 0.05f);
            held.clear();
        });
    }

    /**
     * With a multiplexer, returns its first Stage processor. Otherwise the processor itself is
     * cast to Stage.
     */
    static Stage stage() {
        InputProcessor ip = Gdx.input.getInputProcessor();
        if (ip instanceof InputMultiplexer) {
            for (InputProcessor p : ((InputMultiplexer) ip).getProcessors()) {
                if (p instanceof Stage) return (Stage) p;
            }
        }
        return (Stage) ip;
    }

    /**
     * An actor counts as hidden if it or any ancestor is invisible.
     */
    static boolean visible(Actor a) {
        for (; a != null; a = a.getParent()) {
            if (!a.isVisible()) return false;
        }
        return true;
    }

    /**
     * Depth-first through a stack, so the last top-level actor is examined first. Children of
     * hidden groups are still walked but fail `visible`. It touches the scene graph, so callers
     * run it on the render thread.
     */
    static <T extends Actor> Array<T> actors(Class<T> type) {
        Array<T> found = new Array<>();
        Array<Actor> todo = new Array<>(stage().getActors());
        while (todo.size > 0) {
            Actor a = todo.pop();
            if (type.isInstance(a) && visible(a)) found.add(type.cast(a));
            if (a instanceof Group) todo.addAll(((Group) a).getChildren());
        }
        return found;
    }

    /**
     * Exact text match on a visible button. Returns the first hit in traversal order, or null.
     */
    static TextButton find(String text) {
        return on(() -> {
            for (TextButton b : actors(TextButton.class)) {
                if (b.getText().toString().equals(text)) return b;
            }
            return null;
        });
    }

    static TextButton button(String text) {
        TextButton b = find(text);
        // Newlines are replaced so multi-line captions such as "Reset\nStats" read on one line of
        // the failure message.
        assertNotNull(b, "no button " + text.replace("\n", " ") + " on " + screen().getClass().getSimpleName());
        return b;
    }

    static Vector2 onScreen(Actor a) {
        // The actor's centre, taken from local to stage to screen coordinates.
        return a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
    }

    // Scrolls the button into view, then presses and releases the mouse over it through the screen's own input
    static void click(String text) {
        TextButton b = button(text);
        run(() -> {
            // Scrolls every enclosing ScrollPane, centring vertically. `updateVisualScroll`
            // applies the scroll at once rather than animating it, so the next step reads the
            // final position.
            for (Actor a = b; a != null; a = a.getParent()) {
                if (a instanceof ScrollPane) {
                    Vector2 v = b.localToActorCoordinates(((ScrollPane) a).getActor(), new Vector2());
                    ((ScrollPane) a).scrollTo(v.x, v.y, b.getWidth(), b.getHeight(), false, true);
                    ((ScrollPane) a).updateVisualScroll();
                }
            }
        });
        run(() -> {
            Vector2 p = onScreen(b);
            // Down then up at the same point, sent through the screen's input processor, which
            // counts as a full click for the button's listeners.
            Gdx.input.getInputProcessor().touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            Gdx.input.getInputProcessor().touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
        });
    }

    static void type(String messageText, String text) {
        run(() -> {
            for (TextField f : actors(TextField.class)) {
                // The field is chosen by its placeholder text. Its content is cleared, then each
                // character goes through the stage's `keyTyped`, so the field's own input handling
                // runs.
                if (messageText.equals(f.getMessageText())) {
                    f.setText("");
                    stage().setKeyboardFocus(f);
                    for (char c : text.toCharArray()) stage().keyTyped(c);
                    return;
                }
            }
            fail("no field " + messageText);
        });
    }

    static String texts() {
        return on(() -> {
            StringBuilder sb = new StringBuilder();
            // One line per visible label. A multi-line search in `shows` therefore matches either
            // one label with newlines or labels that come next to each other in traversal order.
            for (Label l : actors(Label.class)) sb.append(l.getText()).append('\n');
            return sb.toString();
        });
    }

    static void shows(String text) {
        String all = texts();
        assertTrue(all.contains(text), "expected \"" + text + "\" on " + screen().getClass().getSimpleName() + " in:\n" + all);
    }

    static Screen screen() {
        return on(() -> game.getScreen());
    }

    static void open(Screen screen) {
        run(() -> game.setScreen(screen));
    }

    // An account of the given role, signed in on Player Home
    static String login(String name) {
        String u = user(name);
        // Registers with the password "pass" before opening Player Home as a "Player".
        run(() -> game.getDataManager().registerPlayer(u, "pass"));
        open(new PlayerHomeScreen(game, u, "Player"));
        return u;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            // `getDeclaredField` only looks at the object's own class, not its superclasses. A
            // wrong `T` surfaces as a ClassCastException at the caller.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
