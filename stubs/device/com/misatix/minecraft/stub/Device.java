package com.misatix.minecraft.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.*;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;

/**
 * The start: runs the app in Robolectric like a user on a phone. It starts YoutubeServer, points
 * the settings "googleapis" and "ytWeb" at it, grants the manifest's permissions, opens ScreenPage
 * (unless the first step is a start) and performs the steps of a file, printing the screen after
 * each: {@code mvn -q -Pdevice test -Dsteps=stubs/device/tour.steps [-Dpng=DIR]}.
 * Steps, one a line (# comments): start CLASS [ACTION] [name=value ...] (digits: int, 12L: long,
 * true/false: boolean), type TARGET TEXT, click TARGET, item N, scroll, seek TARGET 0-1000, back,
 * home, notification N, offline, online, setting NAME VALUE, wait SECONDS. A target is a view id
 * name, else a shown text, floating button label, content description or hint; "popup:" aims at
 * the overlay windows; quotes hold spaces: type "New playlist name" Road trip.
 */
@RunWith(Device.Phone.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Device.Task.class)
public class Device {

    private static final String APP = "com.misatix.minecraft.";

    /** Picks NATIVE graphics (needed for the PNGs) before Robolectric reads its configuration. */
    public static class Phone extends RobolectricTestRunner {
        public Phone(Class<?> test) throws InitializationError {
            super(graphics(test));
        }

        private static Class<?> graphics(Class<?> test) {
            if (!prop("png").isEmpty()) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
            return test;
        }
    }

    /** Remembers finishAffinity(), which closes the activities below as well. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        static boolean affinity;

        @Implementation
        @Override
        protected void finishAffinity() {
            affinity = true;
            super.finishAffinity();
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<String> left = new ArrayList<>();
    private Application app;
    private File png;
    private int startId, toasts, shots;

    @Test
    public void run() throws Exception {
        if (prop("steps").isEmpty()) {
            out("usage: mvn -q -Pdevice test -Dsteps=FILE [-Dpng=DIR]");
            return;
        }
        List<String> steps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(prop("steps")), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                steps.add(line.trim());
            }
        }
        if (steps.isEmpty() || !steps.get(0).startsWith("start ")) {
            steps.add(0, "start ScreenPage");
        }
        app = RuntimeEnvironment.getApplication();
        YoutubeServer server = YoutubeServer.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("googleapis", server.url()).putString("ytWeb", server.url()).commit();
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
            out("YouTube stand-in at " + server.url());
            png = prop("png").isEmpty() ? null : new File(prop("png"));
            if (png != null && (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE || !png.isDirectory() && !png.mkdirs())) {
                out("(no PNGs: graphics mode " + ConfigurationRegistry.get(GraphicsMode.Mode.class) + ", folder " + png + ")");
                png = null;
            }
            for (String step : steps) {
                out("== " + step);
                try {
                    step(step);
                } catch (Throwable e) {
                    out("!! " + err(e));
                }
                for (int i = 0; i < 25; i++) {
                    tick(); // a user's pause: a quarter second
                }
                show(step);
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] two = two(rest);
        switch (w[0]) {
            case "start":
                start(rest.split("\\s+"));
                break;
            case "type":
                ((EditText) need(two[0], EditText.class)).setText(two[1]);
                break;
            case "click":
                click(rest.matches("\".*\"") ? rest.substring(1, rest.length() - 1) : rest);
                break;
            case "item":
                item(Integer.parseInt(rest));
                break;
            case "scroll":
                scroll();
                break;
            case "seek":
                Method[] m = {AbsSeekBar.class.getDeclaredMethod("onStartTrackingTouch"), ProgressBar.class.getDeclaredMethod(
                        "setProgressInternal", int.class, boolean.class, boolean.class), AbsSeekBar.class.getDeclaredMethod("onStopTrackingTouch")};
                SeekBar bar = (SeekBar) need(two[0], SeekBar.class);
                for (Method x : m) {
                    x.setAccessible(true);
                }
                m[0].invoke(bar); // a drag: the listener sees fromUser == true
                m[1].invoke(bar, Integer.parseInt(two[1]), true, false);
                m[2].invoke(bar);
                break;
            case "back":
                if (dialogs().isEmpty()) {
                    front(true).onBackPressed();
                } else {
                    dialogs().get(dialogs().size() - 1).onBackPressed();
                }
                break;
            case "home":
                front(true).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                break;
            case "notification":
                List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                if (all.isEmpty()) {
                    throw new IllegalStateException("no notification");
                }
                all.get(all.size() - 1).actions[Integer.parseInt(rest)].actionIntent.send();
                break;
            case "offline":
            case "online":
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(w[0].equals("offline") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                break;
            case "setting":
                Object v = value(two[1]);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
                (v instanceof Boolean ? edit.putBoolean(two[0], (Boolean) v) : v instanceof Integer ? edit.putInt(two[0], (Integer) v)
                        : edit.putString(two[0], two[1])).commit();
                break;
            case "wait":
                for (long i = Math.round(Double.parseDouble(rest) * 100); i > 0; i--) {
                    tick();
                    Thread.sleep(10);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + w[0]);
        }
    }

    private void start(String[] a) throws Exception {
        Class<?> cls;
        try {
            cls = Class.forName(APP + "activity." + a[0]);
        } catch (ClassNotFoundException e) {
            cls = Class.forName(APP + "services." + a[0]);
        }
        Intent intent = new Intent(app, cls);
        for (int i = 1; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                intent.putExtra(a[i].substring(0, eq), (Serializable) value(a[i].substring(eq + 1)));
            } else {
                intent.setAction(a[i]);
            }
        }
        if (Service.class.isAssignableFrom(cls)) {
            app.startService(intent);
        } else {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static Object value(String v) {
        if (v.equals("true") || v.equals("false")) {
            return Boolean.valueOf(v);
        }
        return v.matches("-?\\d+") ? Integer.valueOf(v) : v.matches("-?\\d+L") ? Long.valueOf(v.substring(0, v.length() - 1)) : v;
    }

    private void click(String target) {
        boolean popup = target.startsWith("popup:");
        for (View v : views(popup)) {
            Adapter ad = v instanceof AdapterView ? ((AdapterView<?>) v).getAdapter() : null;
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                if (texts(ad.getView(i, null, (ViewGroup) v)).contains(popup ? target.substring(6) : target)) {
                    pick((AdapterView<?>) v, i);
                    return;
                }
            }
        }
        tap(need(target, View.class));
    }

    /** As a finger taps: the nearest clickable view from v up takes the click. */
    private void tap(View v) {
        if (v instanceof FloatingActionMenu) {
            ((FloatingActionMenu) v).toggle(((FloatingActionMenu) v).isAnimated()); // its menu button
            return;
        }
        View t = v;
        while (!t.isClickable() && !t.hasOnClickListeners() && t.getParent() instanceof View) {
            t = (View) t.getParent();
        }
        t = t.isClickable() || t.hasOnClickListeners() ? t : v;
        if (!t.isEnabled()) {
            throw new IllegalStateException(name(t) + " is disabled");
        }
        t.performClick();
    }

    private void item(int n) {
        View v = list();
        int count = v instanceof AdapterView ? ((AdapterView<?>) v).getCount() : ((RecyclerView) v).getAdapter().getItemCount();
        if (n >= count) {
            throw new IllegalArgumentException("no row " + n + " (" + count + " rows)");
        } else if (v instanceof AdapterView) {
            pick((AdapterView<?>) v, n);
        } else {
            ((RecyclerView) v).scrollToPosition(n);
            relayout(v);
            tap(((RecyclerView) v).findViewHolderForAdapterPosition(n).itemView);
        }
    }

    private static void pick(AdapterView<?> list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** To the end of the list, then a short drag and let go: the scroll listeners fire. */
    private void scroll() {
        RecyclerView rv = (RecyclerView) list();
        rv.scrollToPosition(Math.max(0, rv.getAdapter().getItemCount() - 1));
        relayout(rv);
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f, y = Math.max(rv.getHeight() / 2f, 120);
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0, 0}, {MotionEvent.ACTION_MOVE, 50, 100}, {MotionEvent.ACTION_UP, 1000, 100}};
        for (int[] move : moves) {
            MotionEvent e = MotionEvent.obtain(t, t + move[1], move[0], x, y - move[2], 0);
            rv.dispatchTouchEvent(e);
            e.recycle();
        }
        if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            rv.stopScroll();
        }
    }

    private static void relayout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** 10 ms of the phone's life: the looper and clock move on, what the app started runs. */
    private void tick() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drain();
        } catch (Throwable e) {
            out("!! app: " + err(e));
        }
    }

    private void drain() throws Exception {
        ShadowApplication phone = shadowOf(app);
        for (int guard = 0; guard < 100; guard++) {
            boolean any = reap();
            Intent i;
            if ((i = phone.getNextStartedService()) != null) {
                route(i, false);
            } else if ((i = phone.getNextStoppedService()) != null) {
                ServiceController<?> c = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            } else if ((i = phone.getNextStartedActivity()) != null) {
                route(i, true);
            } else if (!any) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void route(Intent intent, boolean activity) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null || !cn.getPackageName().equals(app.getPackageName()) || !cn.getClassName().startsWith(APP)) {
            left.add((activity ? "activity " : "service ") + describe(intent));
            return;
        }
        Class<?> cls = Class.forName(cn.getClassName());
        if (activity) {
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                below.pause();
            }
            stack.add(Robolectric.buildActivity((Class<Activity>) cls, intent).setup());
            if (below != null) {
                below.stop();
            }
        } else {
            ServiceController<? extends Service> c = services.get(cls.getName());
            if (c == null) {
                c = Robolectric.buildService((Class<Service>) cls, intent).create();
                services.put(cls.getName(), c);
            }
            c.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** Destroys services that stopped themselves and finished activities; the one below resumes. */
    private boolean reap() {
        boolean any = false;
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
            ServiceController<? extends Service> c = it.next();
            if (shadowOf(c.get()).isStoppedBySelf()) {
                it.remove();
                c.destroy();
                any = true;
            }
        }
        boolean resume = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                for (int j = 0; Task.affinity && j < i; j++) {
                    stack.get(j).get().finish();
                }
                Task.affinity = false;
                if (i == stack.size() - 1) {
                    c.pause().stop();
                    resume = true;
                }
                stack.remove(i).destroy();
                any = true;
            }
        }
        if (resume && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
        return any;
    }

    private Activity front(boolean needed) {
        if (stack.isEmpty() && needed) {
            throw new IllegalStateException("no screen: the app is closed");
        }
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private List<Dialog> dialogs() {
        List<Dialog> r = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c != null && c == front(false)) {
                r.add(d);
            }
        }
        return r;
    }

    /** Overlay windows: those above the application windows. */
    private List<View> popups() {
        List<View> r = new ArrayList<>();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams) lp).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW) {
                r.add(v);
            }
        }
        return r;
    }

    /** The visible views of the front window (the top dialog if any), or of the popups. */
    private List<View> views(boolean popup) {
        List<View> roots = popup ? popups() : new ArrayList<View>();
        List<Dialog> dialogs = dialogs();
        if (!popup && !dialogs.isEmpty()) {
            roots.add(dialogs.get(dialogs.size() - 1).getWindow().getDecorView());
        } else if (!popup && front(false) != null) {
            roots.add(front(false).getWindow().getDecorView());
        }
        List<View> all = new ArrayList<>();
        for (View root : roots) {
            tree(root, true, all);
        }
        return all;
    }

    private static List<View> tree(View v, boolean rows, List<View> into) {
        if (v.getVisibility() == View.VISIBLE) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && !(v instanceof AdapterView) && (rows || !(v instanceof RecyclerView))
                    && i < ((ViewGroup) v).getChildCount(); i++) {
                tree(((ViewGroup) v).getChildAt(i), rows, into);
            }
        }
        return into;
    }

    /** By id name, else a floating button's label, a text (or an EditText's hint), a content description. */
    private View need(String target, Class<?> kind) {
        boolean popup = target.startsWith("popup:");
        String t = popup ? target.substring(6) : target;
        List<View> all = views(popup);
        for (int pass = 0; pass < 4; pass++) {
            for (View v : all) {
                if (kind.isInstance(v) && (pass == 0 ? t.equals(id(v))
                        : pass == 1 ? v instanceof FloatingActionButton && t.equals(((FloatingActionButton) v).getLabelText())
                        : pass == 2 ? v instanceof TextView && (t.equals(flat(((TextView) v).getText()))
                                || v instanceof EditText && t.equals(flat(((TextView) v).getHint())))
                        : t.equals(flat(v.getContentDescription())))) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("nothing named '" + t + "' on the " + (popup ? "popups" : "screen"));
    }

    private View list() {
        for (View v : views(false)) {
            if (v instanceof RecyclerView || v instanceof AdapterView) {
                return v;
            }
        }
        throw new IllegalStateException("no list on the screen");
    }

    private void show(String step) {
        Activity front = front(false);
        out(front == null ? "(home screen: the app is closed)" : front.getClass().getSimpleName());
        if (front != null) {
            window(front.getWindow().getDecorView(), "  ");
        }
        for (Dialog d : dialogs()) {
            out("  dialog:");
            window(d.getWindow().getDecorView(), "    ");
        }
        for (View v : popups()) {
            out("  popup:");
            window(v, "    ");
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            StringBuilder s = new StringBuilder("  notification: ").append(flat(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .append(" | ").append(flat(n.extras.getCharSequence(Notification.EXTRA_TEXT))).append(" | actions:");
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                s.append(' ').append(i).append('=').append(n.actions[i].title);
            }
            out(s.toString());
        }
        for (String s : left) {
            out("  left the app: " + s);
        }
        left.clear();
        try {
            picture(step, front);
        } catch (Exception e) {
            out("!! png: " + err(e));
        }
    }

    /** Texts as "id: text" (an empty EditText's hint as <hint>), list rows, images as [id]. */
    private void window(View root, String indent) {
        StringBuilder images = new StringBuilder();
        for (View v : tree(root, false, new ArrayList<View>())) {
            if (v instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) v;
                for (int i = 0, shown = 0; i < rv.getChildCount() && shown < 10; i++) {
                    int pos = rv.getChildAdapterPosition(rv.getChildAt(i));
                    if (pos != RecyclerView.NO_POSITION) {
                        out(indent + "row " + pos + ": " + String.join(" | ", texts(rv.getChildAt(i))));
                        shown++;
                    }
                }
                out(indent + "(" + (rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount()) + " rows in " + name(rv) + ")");
            }
            for (int i = 0; v instanceof AdapterView && i < ((AdapterView<?>) v).getCount() && i < 10; i++) {
                out(indent + "item " + i + ": " + String.join(" | ", texts(((AdapterView<?>) v).getAdapter().getView(i, null, (ViewGroup) v))));
            }
            String s = v instanceof TextView ? flat(((TextView) v).getText()) : "";
            if (v instanceof EditText && s.isEmpty()) {
                s = "<" + flat(((TextView) v).getHint()) + ">";
            }
            if (!s.isEmpty()) {
                out(indent + name(v) + ": " + s);
            } else if (v instanceof FloatingActionMenu || v instanceof ImageView && v.getContentDescription() != null) {
                images.append(" [").append(id(v) != null ? id(v) : flat(v.getContentDescription())).append(']');
            }
        }
        if (images.length() > 0) {
            out(indent + images.toString().trim());
        }
    }

    private static List<String> texts(View row) {
        List<String> r = new ArrayList<>();
        for (View v : tree(row, true, new ArrayList<View>())) {
            if (v instanceof TextView && !flat(((TextView) v).getText()).isEmpty()) {
                r.add(flat(((TextView) v).getText()));
            }
        }
        return r;
    }

    private static String name(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (id(p) != null) {
                return id(p);
            }
        }
        return v.getClass().getSimpleName();
    }

    private static String id(View v) {
        try {
            return v.getId() == View.NO_ID || v.getId() >>> 24 == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void picture(String step, Activity front) throws Exception {
        View decor = front == null ? null : front.getWindow().getDecorView();
        if (png == null || decor == null || decor.getWidth() == 0) {
            return;
        }
        int w = decor.getWidth(), h = decor.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        List<View> windows = new ArrayList<>();
        for (Dialog d : dialogs()) {
            windows.add(d.getWindow().getDecorView());
        }
        windows.addAll(popups());
        for (View v : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            boolean dialog = lp.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW;
            if (dialog) {
                canvas.drawColor(0x99000000); // dimmed behind
            }
            canvas.save();
            canvas.translate(dialog ? (w - v.getWidth()) / 2f : lp.x, dialog ? (h - v.getHeight()) / 2f
                    : (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h - v.getHeight() - lp.y : lp.y);
            v.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream o = new FileOutputStream(new File(png, String.format("%02d-%.40s.png", ++shots, step.replaceAll("\\W+", "_"))))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static String describe(Intent i) {
        StringBuilder s = new StringBuilder(brief(i.getAction()));
        s.append(i.getData() != null ? " " + i.getData() : "").append(i.getType() != null ? " " + i.getType() : "")
                .append(i.getComponent() != null ? " " + i.getComponent().getClassName() : "");
        Bundle extras = i.getExtras();
        for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
            Object v = extras.get(key);
            s.append(' ').append(brief(key)).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}" : flat(String.valueOf(v)));
        }
        return s.toString().trim();
    }

    private static String brief(String s) {
        return s == null ? "" : s.replaceFirst("^android\\.intent\\.(action|extra)\\.", "");
    }

    private static String flat(CharSequence c) {
        String s = c == null ? "" : c.toString().trim().replaceAll("\\s*\n\\s*", " / ");
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }

    private static String err(Throwable e) {
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        for (StackTraceElement f : e.getStackTrace()) {
            if (f.getClassName().startsWith(APP) && !f.getClassName().startsWith(APP + "stub")) {
                return e + " at " + f;
            }
        }
        return e.toString();
    }

    private static String[] two(String rest) {
        int end = rest.startsWith("\"") ? rest.indexOf('"', 1) : -1;
        if (end > 0) {
            return new String[] {rest.substring(1, end), rest.substring(end + 1).trim()};
        }
        String[] a = rest.split("\\s+", 2);
        return new String[] {a[0], a.length > 1 ? a[1] : ""};
    }

    private static String prop(String name) {
        String v = System.getProperty(name, "").trim();
        return v.startsWith("${") ? "" : v; // Maven passes an unset -Dpng as "${png}"
    }

    private static void out(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
