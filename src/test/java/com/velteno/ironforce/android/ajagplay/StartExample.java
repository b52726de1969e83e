package com.velteno.ironforce.android.ajagplay;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.adobe.air.AIRAppEntry;
import com.adobe.fre.FREContext;
import com.galmetix.ironforce_main.UnityMainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Android's and Unity's part. Android starts the launcher; then each step of the
 * system property start.args (steps split by ';', a step's method and arguments by '|') runs:
 * agree / refuse (the terms page's buttons), launch (start the launcher again), back (the key, down and up),
 * grant / deny (the pending permission request; grant also grants the permissions),
 * ok / cancel (the showing dialog's buttons), result|ok or result|cancel (answers the screen last
 * started for a result, such as the sign-in screen), alarm (fires the next alarm and lists the
 * notifications), broadcast|ReceiverClass|key=value|... (an explicit broadcast to that receiver,
 * values as for fn: int:21 or a String; lists the notifications), tap (taps the last notification), Method|args (UnityMainActivity.unityActivity),
 * pkg.Class.method|args (a static call) or pkg.Class.method().method|args (a call on what a
 * static call returns). Arguments are converted to the method's String, int, long or boolean
 * parameters. AIR's part: air|ExtensionClass|contextId starts the AIR host activity (if it is not
 * showing), initializes the extension and creates the context; fn|name|args calls the context's
 * function with ActionScript values (int:5, double:1.5, bool:true, null, else a String) and
 * prints what it returns; the runtime prints each event. click|id clicks the view with that id
 * name, unless it is disabled; progress|id|value sets a seek bar; wait|ms lets background work finish for that long. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private Activity current;
    private AirHost air;
    private Intent launch;

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("start " + launch.getComponent().getClassName());
        show(launch);
        this.launch = launch;
        // The terms' country look-up stays on this machine unless pointed elsewhere; with nothing
        // listening it falls back to the device locale.
        if (System.getProperty("velteno.maxmind.url") == null) {
            System.setProperty("velteno.maxmind.url", "http://127.0.0.1:9/geoip/v2.1/country/me");
        }
        // The offers come from the offers server stand-in unless pointed elsewhere.
        if (System.getProperty("velteno.offers.url") == null) {
            System.setProperty("velteno.offers.url", new offersserver.OffersServer(0).baseUrl());
        }
        String args = System.getProperty("start.args", "");
        for (String step : args.split(";")) {
            if (!step.trim().isEmpty()) {
                run(step.trim());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        current = controller.get();
        settle();
    }

    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next != null && next.getComponent() != null) {
            System.out.println("started " + next.getComponent().getClassName());
            show(next);
        } else if (next != null) {
            System.out.println("started " + next);
        }
        if (current.isFinishing()) {
            System.out.println("finished " + current.getClass().getName());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("toast " + toast);
            ShadowToast.reset();
        }
    }

    private void run(String step) throws Exception {
        System.out.println("> " + step);
        String[] parts = step.split("\\|", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        switch (parts[0]) {
            case "agree":
            case "refuse":
                Object bridge = shadowOf(findWebView(current)).getJavascriptInterface("Android");
                invoke(bridge, parts[0], args);
                break;
            case "launch":
                show(launch);
                break;
            case "result":
                ShadowActivity.IntentForResult asked = shadowOf(current).getNextStartedActivityForResult();
                shadowOf(current).receiveResult(asked.intent, args[0].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        args[0].equals("ok") ? asked.intent : null);
                break;
            case "alarm":
                AlarmManager alarms = (AlarmManager) current.getSystemService(Context.ALARM_SERVICE);
                shadowOf(alarms).getNextScheduledAlarm().operation.send();
                listNotifications();
                break;
            case "broadcast":
                Intent broadcast = new Intent().setClassName(current.getPackageName(), args[0]);
                for (int i = 1; i < args.length; i++) {
                    String[] extra = args[i].split("=", 2);
                    if (extra[1].startsWith("int:")) {
                        broadcast.putExtra(extra[0], Integer.parseInt(extra[1].substring(4)));
                    } else {
                        broadcast.putExtra(extra[0], extra[1]);
                    }
                }
                current.getApplicationContext().sendBroadcast(broadcast);
                listNotifications();
                break;
            case "tap":
                NotificationManager shown = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification last = null;
                for (Notification posted : shadowOf(shown).getAllNotifications()) {
                    if (posted.contentIntent != null) {
                        last = posted;
                    }
                }
                last.contentIntent.send();
                break;
            case "air":
                air = current instanceof AIRAppEntry ? new AirHost((AIRAppEntry) current) : new AirHost();
                current = air.activity;
                FREContext context = air.load(args[0], args.length > 1 ? args[1] : "");
                System.out.println("context " + (context == null ? null : context.getClass().getName()));
                break;
            case "fn":
                Object[] values = new Object[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    values[i - 1] = actionScript(args[i]);
                }
                System.out.println("returned " + air.call(args[0], values));
                break;
            case "wait":
                for (long end = System.currentTimeMillis() + Long.parseLong(args[0]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                break;
            case "click":
                android.view.View clicked = current.findViewById(current.getResources().getIdentifier(args[0], "id", current.getPackageName()));
                if (clicked.isEnabled()) {
                    clicked.performClick();
                }
                break;
            case "progress":
                ((android.widget.ProgressBar) current.findViewById(current.getResources().getIdentifier(args[0], "id",
                        current.getPackageName()))).setProgress(Integer.parseInt(args[1]));
                break;
            case "back":
                current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "grant":
            case "deny":
                String[] requested = shadowOf(current).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[requested.length];
                Arrays.fill(results, parts[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (parts[0].equals("grant")) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
                }
                UnityMainActivityTest.answer(current, results);
                break;
            case "ok":
            case "cancel":
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                dialog.getButton(parts[0].equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                break;
            default:
                call(parts[0], args);
        }
        settle();
    }

    private void listNotifications() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println(posted.contentIntent == null ? "notification group summary" : "notification " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** An ActionScript value: int:5, double:1.5, bool:true, null, or else a String. */
    private static Object actionScript(String arg) {
        if (arg.equals("null")) return null;
        if (arg.startsWith("int:")) return Integer.parseInt(arg.substring(4));
        if (arg.startsWith("double:")) return Double.parseDouble(arg.substring(7));
        if (arg.startsWith("bool:")) return Boolean.parseBoolean(arg.substring(5));
        return arg;
    }

    private static WebView findWebView(Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void call(String target, String[] args) throws Exception {
        Object result;
        int dot = target.lastIndexOf('.');
        if (dot < 0) {
            Class<?> main = Class.forName("com.galmetix.ironforce_main.UnityMainActivity");
            result = invoke(main.getField("unityActivity").get(null), target, args);
        } else {
            String owner = target.substring(0, dot);
            Object receiver = null;
            if (owner.endsWith("()")) {
                int inner = owner.lastIndexOf('.');
                Class<?> type = Class.forName(owner.substring(0, inner));
                receiver = type.getMethod(owner.substring(inner + 1, owner.length() - 2)).invoke(null);
                result = invoke(receiver, target.substring(dot + 1), args);
            } else {
                result = invoke(Class.forName(owner), target.substring(dot + 1), args);
            }
        }
        System.out.println("returned " + result);
    }

    /** Calls the method of that name and arity; target is an object, or a Class for a static call. */
    static Object invoke(Object target, String name, String[] args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = convert(m.getParameterTypes()[i], args[i]);
                    }
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, values);
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " arguments");
    }

    static Object convert(Class<?> type, String value) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        return value;
    }
}
