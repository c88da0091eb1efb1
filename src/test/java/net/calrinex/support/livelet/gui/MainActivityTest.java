/*
 * Drives MainActivity end to end against a local support server on the port the app uses. The
 * helpers read views of the fragment on top of FragmentStackManager, type into fields and wait
 * while the main looper runs. connect waits until the identification screen is resumed. operator
 * posts an event to the server as if the operator sent it, and the app picks it up on its next
 * poll. The session codes choose the server's answers: 123456 has identification values, 654321
 * has none, and 999999 is refused.
 */
package net.calrinex.support.livelet.gui;

import static net.calrinex.support.livelet.SupportServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.SupportServerRule;
import net.calrinex.support.livelet.data.ChatMessage;
import net.calrinex.support.livelet.managers.FragmentStackManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public SupportServerRule stand = new SupportServerRule();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Destroying the activity clears its poller and shuts down its network executor, so its
        // polling thread stops after its current wait.
        controller.pause().stop().destroy();
    }

    private Fragment top() {
        return FragmentStackManager.getInstance().peekTop();
    }

    private View view(int id) {
        // Works only while the top fragment has a view; before the view is created this throws a
        // NullPointerException.
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void connect(String code) {
        type(R.id.et_session_code, code);
        view(R.id.btn_connect).performClick();
        waitFor(() -> top() instanceof IdentificationFragment && top().isResumed());
    }

    private void operator(String code, String event) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8089/" + code + "/operator").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(event.getBytes("UTF-8"));
        // Any status other than 200 fails the test at once, before any waiting for the app to
        // react.
        assertEquals(200, c.getResponseCode());
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsCodeScreenAndBatteryDialog() {
        assertTrue(top() instanceof SessionCodeFragment);
        assertTrue(shown(R.id.form));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BatteryConfigDialog.TAG));
    }

    @Test
    public void codeIsCheckedBeforeAndByTheServer() {
        EditText code = (EditText) view(R.id.et_session_code);
        view(R.id.btn_connect).performClick();
        // An empty code and a five-digit code are rejected at once, without any waiting.
        assertEquals(activity.getString(R.string.err_sessioncode_required), code.getError().toString());

        type(R.id.et_session_code, "12345");
        view(R.id.btn_connect).performClick();
        assertEquals(activity.getString(R.string.err_sessioncode_tooshort), code.getError().toString());

        type(R.id.et_session_code, "999999");
        // The old error is cleared so that waitFor sees only the error that comes from the
        // server's refusal.
        code.setError(null);
        view(R.id.btn_connect).performClick();
        // The form is hidden while the connect runs and shown again together with the offline
        // error.
        assertFalse(shown(R.id.form));
        waitFor(() -> code.getError() != null);
        assertEquals(activity.getString(R.string.err_operator_offline), code.getError().toString());
        assertTrue(shown(R.id.form));
    }

    @Test
    public void sessionWithIdentificationValues() {
        connect("123456");
        assertEquals("Acme Ltd", text(R.id.identification_text));
        assertTrue(shown(R.id.box_data_identification));
        assertFalse(shown(R.id.box_data_session));
        assertEquals("Customer", text(R.id.row1_label));
        assertEquals("Jane Doe", text(R.id.row1_data));
        assertTrue(shown(R.id.row2));
        assertFalse(shown(R.id.row3));
        assertTrue(shown(R.id.row4));
        // A remaining time that has run out is shown with a leading minus and in the negative
        // colour.
        assertEquals("-00:01", text(R.id.row4_data));
        assertEquals(activity.getColor(R.color.seconds_left_negative), ((TextView) view(R.id.row4_data)).getCurrentTextColor());
        assertTrue(shown(R.id.btn_privacy));
        assertEquals(activity.getString(R.string.waiting_for_operator), text(R.id.status_identification_text));
        // The status text and the LED change together: waiting with yellow here, and no operator
        // with orange for 654321.
        assertEquals(R.drawable.led_yellow, drawable(R.id.status_identification_image));
    }

    @Test
    public void sessionWithoutIdentificationValues() {
        connect("654321");
        assertEquals("Bright Co", text(R.id.identification_text));
        assertFalse(shown(R.id.box_data_identification));
        assertTrue(shown(R.id.row_session));
        // Without identification values, the session row shows the code that was typed.
        assertEquals("654321", text(R.id.row_session_data));
        assertFalse(shown(R.id.btn_privacy));
        assertEquals(activity.getString(R.string.no_available_operator), text(R.id.status_identification_text));
        assertEquals(R.drawable.led_orange, drawable(R.id.status_identification_image));
    }

    @Test
    public void requestIsSentOnceAndIdentifyChangeShowsContactName() {
        connect("654321");
        type(R.id.user_request, "My printer");
        view(R.id.btn_request).performClick();
        waitFor(() -> shown(R.id.sent));
        view(R.id.btn_request).performClick();
        type(R.id.user_request, "");
        type(R.id.user_contactname, "");
        view(R.id.btn_request).performClick();
        type(R.id.user_request, "Still broken");
        view(R.id.btn_request).performClick();
        // Of the four clicks, only two reach the server. The repeat right after a successful send
        // and the click with empty fields are not sent, so the second request carries Still
        // broken.
        waitFor(() -> stand.count("654321/request") == 2);
        assertTrue(stand.server.received.stream().filter(s -> s.startsWith("654321/request")).skip(1).findFirst().get().contains("Still broken"));

        assertFalse(shown(R.id.box_contactname));
        // Ticking the checkbox reveals the contact name box and its field.
        view(R.id.cb_change_identify).performClick();
        assertTrue(((CheckBox) view(R.id.cb_change_identify)).isChecked());
        assertTrue(shown(R.id.box_contactname));
        assertTrue(shown(R.id.user_contactname));
    }

    @Test
    public void chatWithTheOperator() throws Exception {
        connect("654321");
        // ContactName in the chat event becomes the operator name shown on the chat screen.
        operator("654321", "{\"type\":\"chat\",\"contact\":{\"ContactName\":\"Marco\",\"Skill\":\"\",\"SkypeId\":\"\",\"PhotoUrl\":\"\"}}");
        waitFor(() -> top() instanceof ChatFragment && top().isResumed());
        assertEquals("Marco", text(R.id.tv_opr_contactname));

        // Sending with an empty input adds nothing, so after Hello there is one message in both
        // the list and the adapter.
        view(R.id.btn_chat_send).performClick();
        type(R.id.et_chat_inputmsg, "Hello");
        view(R.id.btn_chat_send).performClick();
        waitFor(() -> stand.count("654321/message") == 1);
        assertTrue(stand.server.received.stream().anyMatch(s -> s.equals("654321/message {\"message\":\"Hello\"}")));
        assertEquals(1, LiveLetApplication.getInstance().messages.size());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) view(R.id.messages)).getAdapter().getItemCount());

        operator("654321", "{\"type\":\"typing\",\"on\":true}");
        // A typing event puts a typing entry into the shared list, making the list two entries
        // long.
        waitFor(() -> LiveLetApplication.getInstance().messages.size() == 2);
        assertTrue(LiveLetApplication.getInstance().messages.get(1).isTyping());
        operator("654321", "{\"type\":\"typing\",\"on\":true}");
        // After the repeated typing event and the message event, the list still has two entries,
        // and the second is the operator's reply, no longer typing.
        operator("654321", "{\"type\":\"message\",\"name\":\"Marco\",\"text\":\"Hi, how can I help?\"}");
        waitFor(() -> !LiveLetApplication.getInstance().messages.get(1).isTyping());
        ChatMessage last = LiveLetApplication.getInstance().messages.get(1);
        assertEquals("Hi, how can I help?", last.getMessage());
        assertEquals(2, LiveLetApplication.getInstance().messages.size());
    }

    @Test
    public void operatorEndsAndConnectStartsAgain() throws Exception {
        connect("123456");
        operator("123456", "{\"type\":\"end\"}");
        waitFor(() -> top() instanceof EndFragment && top().isResumed());
        view(R.id.btn_connect).performClick();
        waitFor(() -> top() instanceof SessionCodeFragment && top().isResumed());
        // The new code screen starts with an empty field.
        assertEquals("", text(R.id.et_session_code));
    }

    @Test
    public void backInSessionConfirmsEnd() {
        connect("123456");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_end), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top() instanceof EndFragment && top().isResumed());
        // Confirming ends the session in the core as well as showing the end screen.
        assertFalse(LiveLetApplication.getCore().hasSession());
    }

    @Test
    public void backTwiceOnCodeScreenFinishes() {
        activity.onBackPressed();
        // The first press only starts the back timer.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
