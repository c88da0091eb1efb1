/*
 * Runs the support session behind the app's screens. Fragment callbacks start work on a single
 * background executor, which calls the session core and posts results back through a main-looper
 * handler. A successful connect shows the identification screen and starts a polling thread, and
 * handleEvent replays its events on the UI thread; an event can switch to the chat or the end
 * screen. Every screen change goes through show, so FragmentStackManager's top entry is the
 * fragment last placed in the container. Counters let stale connect and request replies be
 * dropped, and endSession clears the poller, the chat fragment and the core state together.
 */
package net.calrinex.support.livelet.gui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.LiveLetCore;
import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.data.ChatMessage;
import net.calrinex.support.livelet.data.ContactInfo;
import net.calrinex.support.livelet.managers.FragmentStackManager;
import net.calrinex.support.livelet.utils.BackPressTimer;
import net.calrinex.support.livelet.utils.BatteryUtils;
import net.calrinex.support.livelet.utils.JsonBuilder;
import net.calrinex.support.livelet.utils.RationaleDialog;

/**
 * Hosts one screen at a time and runs the session with the support server: network calls on a
 * background thread, replies and the operator's events back on the UI thread.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.OnBaseFragmentListener,
        SessionCodeFragment.OnSessionCodeFragmentListener, IdentificationFragment.OnIdentificationFragmentListener,
        ChatFragment.OnChatFragmentListener, EndFragment.OnEndFragmentListener, RationaleDialog.DialogListener,
        BackPressTimer.BackPressListener {
    private static final int CONFIRM_END = 1;

    /**
     * The single thread runs network calls one at a time in the order they were queued, so a
     * message goes out after any typing state queued before it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LiveLetApplication app;
    private LiveLetCore core;
    /**
     * Bumped to ignore a connect or request reply still due.
     */
    private int connectId = 0;
    /**
     * Read when a request is queued and bumped by cancel. A reply whose captured value no longer
     * matches does not show the sent feedback.
     */
    private int requestId = 0;
    /**
     * Volatile because the polling thread reads it to learn whether it is still the current
     * poller; null stops polling.
     */
    private volatile Thread poller = null;
    /**
     * Set by onChatReady once the chat screen reports itself. It is null before that and after the
     * session ends, and then message and typing events skip the screen.
     */
    private ChatFragment chat = null;
    private BackPressTimer backPressTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = LiveLetApplication.getInstance();
        core = LiveLetApplication.getCore();

        show(SessionCodeFragment.newInstance());
        if (!BatteryUtils.isBatteryOptimizationIgnored(this, getPackageName()))
            new BatteryConfigDialog().show(getSupportFragmentManager(), BatteryConfigDialog.TAG);
    }

    @Override
    protected void onDestroy() {
        poller = null;
        network.shutdown();
        super.onDestroy();
    }

    private void show(Fragment fragment) {
        FragmentStackManager.getInstance().push(fragment);
        // commitAllowingStateLoss lets the screen change even after the activity's state has been
        // saved, such as for events that arrive while the activity is stopped.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private Fragment top() {
        return FragmentStackManager.getInstance().peekTop();
    }

    @Override
    public void onFragmentResumed(Fragment fragment) {
        if (fragment instanceof IdentificationFragment) {
            ((IdentificationFragment) fragment).updateReadyState();
            ((IdentificationFragment) fragment).setOperatorsAvailable(core.getOperators());
        }
    }

    @Override
    public void connect(final String sessionCode) {
        // Example: connect takes id 1, and then cancelConnect raises connectId to 2. The reply
        // tagged 1 is dropped, so no screen changes.
        final int id = ++connectId;
        network.execute(() -> {
            final boolean ok = core.connect(sessionCode);
            ui.post(() -> {
                if (id != connectId)
                    return;
                if (ok) {
                    show(IdentificationFragment.newInstance());
                    startPolling();
                } else if (top() instanceof SessionCodeFragment) {
                    ((SessionCodeFragment) top()).showOperatorOffline();
                }
            });
        });
    }

    @Override
    public void cancelConnect() {
        connectId++;
        if (core.hasSession())
            endSession();
    }

    @Override
    public void cancel() {
        requestId++;
    }

    @Override
    public void submitRequest(final String contactName, final String request) {
        // Not incremented here, so several queued requests share one id until cancel bumps it.
        final int id = requestId;
        network.execute(() -> {
            final boolean ok = core.send("request", JsonBuilder.buildUserRequest(contactName, request));
            ui.post(() -> {
                // The feedback needs a successful send, the identification screen on top and its
                // view still created; otherwise nothing is shown.
                if (ok && id == requestId && top() instanceof IdentificationFragment && top().getView() != null)
                    ((IdentificationFragment) top()).showSentFeedback();
            });
        });
    }

    @Override
    public void onIdentifyChanged() {
        // Assumes the identification screen is on top; any other fragment there makes the cast
        // below throw.
        core.setUseIdentification(!core.isUseIdentification());
        ((IdentificationFragment) top()).updateReadyState();
    }

    @Override
    public void onChatReady() {
        chat = (ChatFragment) top();
    }

    @Override
    public void onTypingChanged(final boolean typing) {
        network.execute(() -> core.send("typing", JsonBuilder.buildStatus(typing)));
    }

    @Override
    public void onMessageSent(final ChatMessage message) {
        app.addMessage(message);
        // chat must already have been set by onChatReady. The message is shown locally before its
        // server send is queued.
        chat.refreshMessages();
        network.execute(() -> core.send("message", JsonBuilder.buildMessage(message.getMessage())));
    }

    @Override
    public void onConnectRequested() {
        // Clears the previous session's history so the next chat starts empty.
        app.messages.clear();
        show(SessionCodeFragment.newInstance());
    }

    /**
     * Asks the server for the operator's events about once a second while this session lasts, checking
     * after each wait that it still does, so that an ended session's poller takes no events of the next.
     */
    private void startPolling() {
        poller = new Thread() {
            @Override
            public void run() {
                while (poller == this) {
                    final JSONArray events = core.fetchEvents();
                    if (events != null)
                        ui.post(() -> {
                            // Checking the poller before each event drops the rest of a batch once
                            // endSession has cleared it, for example after an end event.
                            for (int i = 0; i < events.length() && poller == this; i++)
                                handleEvent(events.optJSONObject(i));
                        });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        poller.start();
    }

    private void handleEvent(JSONObject event) {
        // Event types other than these five are ignored.
        switch (event.optString("type")) {
            case "operators":
                core.setOperators(event.optInt("count"));
                if (top() instanceof IdentificationFragment)
                    ((IdentificationFragment) top()).setOperatorsAvailable(core.getOperators());
                break;
            case "chat":
                core.setContactInfo(ContactInfo.fromJson(event.optJSONObject("contact")));
                // The chat field stays null until this new screen calls onChatReady.
                show(ChatFragment.newInstance());
                break;
            case "message":
                app.addMessage(ChatMessage.create(event.optString("name"), event.optString("text")));
                if (chat != null)
                    chat.stopTyping();
                break;
            case "typing":
                if (chat != null)
                    chat.setTypingIndicator(event.optBoolean("on"));
                break;
            case "end":
                endSession();
                show(EndFragment.newInstance());
                break;
        }
    }

    private void endSession() {
        // Clearing the poller lets the polling thread exit after its current wait. core.end drops
        // the session code, so later sends return false and fetches return null.
        poller = null;
        chat = null;
        core.end();
    }

    @Override
    public void onBackPressed() {
        // During a session, back asks for confirmation. Otherwise the first press starts the
        // timer, and a second press before it times out finishes the activity.
        if (core.hasSession()) {
            new RationaleDialog().showDialog(this, CONFIRM_END, 0, R.string.confirm_end);
        } else if (backPressTimer != null) {
            backPressTimer.cancel();
            finish();
        } else {
            backPressTimer = new BackPressTimer(this);
            backPressTimer.start();
            Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTimeout() {
        // Done on the UI thread so that backPressTimer only changes on the thread where
        // onBackPressed reads it.
        runOnUiThread(() -> backPressTimer = null);
    }

    @Override
    public void onConfirm(int code) {
        if (code == CONFIRM_END) {
            endSession();
            show(EndFragment.newInstance());
        }
    }

    @Override
    public void onCancel(int code) {
    }
}
