/*
 * Chat screen that shows the message list shared through LiveLetApplication in a RecyclerView,
 * reports input to the host activity and shows a running timer. The host gets onChatReady once
 * view setup ends, onTypingChanged as the input fills or empties, and onMessageSent for each send.
 * refreshMessages, setTypingIndicator and stopTyping update the display. A typing placeholder of
 * type 3 is appended and removed after 15 seconds or when typing stops. A ChatTimer thread ticks
 * each second and posts its label to the UI until the view is destroyed.
 */
package net.calrinex.support.livelet.gui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.LiveLetCore;
import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.data.ChatMessage;
import net.calrinex.support.livelet.gui.adapters.MessageAdapter;
import net.calrinex.support.livelet.utils.FormatUtils;
import net.calrinex.support.livelet.utils.ImageDownloader;

public class ChatFragment extends BaseFragment {

    // Container Activity must implement this interface
    public interface OnChatFragmentListener{
        void onChatReady();
        void onTypingChanged(boolean typing);
        void onMessageSent(ChatMessage message);
    }

    private View rootView = null;
    private List messages = new ArrayList();
    private RecyclerView.Adapter adapter;
    private boolean typing = false;
    /**
     * True while a typing placeholder is in app.messages. It stops a second one being added and
     * lets removeTypingMessage skip the search when none is present.
     */
    private boolean typingPending = false;
    /**
     * Each Handler is bound to the looper of the thread that builds the fragment. typingHandler
     * schedules only typingTimeout; uiHandler carries the timer's view updates.
     */
    private Handler typingHandler = new Handler();
    private Handler uiHandler = new Handler();
    private OnChatFragmentListener listener;
    private LiveLetApplication app = null;
    private LiveLetCore session = null;
    private ImageDownloader imageLoader = null;
    /**
     * Set in onActivityCreated; until then stopTyping does nothing.
     */
    private boolean started = false;
    private ChatTimer timer = null;

    // Runnable called after the typing timeout (called back only if a typing message was received last)
    private Runnable typingTimeout = new Runnable() {
        @Override
        public void run() {
            removeTypingMessage();
        }
    };

    public static ChatFragment newInstance(){
        return new ChatFragment();
    }

    /**
     * Scans from the newest message backwards and removes only the first type-3 entry found,
     * notifying the adapter of its position. Example: with [a, typing, b] it removes index 1, then
     * returns on the next iteration.
     */
    private void removeTypingMessage(){
        // Check if we a previously sent message about typing indicator...
        if(typingPending){
            // Cleared before searching, so the flag is false even when no placeholder is found.
            typingPending = false;

            // Yes, so remove the message...
            boolean removed = false;
            for(int i = app.messages.size() - 1; i >=0; i--){
                if(removed)
                    return;

                ChatMessage msg = app.messages.get(i);

                // No more typing from operator, so remove it
                if(msg.getType() == 3) {
                    app.messages.remove(i);                                // Remove msg
                    adapter.notifyItemRemoved(i);                                     // Remove view
                    removed = true;
                }
            }
        }
    }

    private void scrollToLatest(){
        messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Ignored until onActivityCreated has finished setting up the view.
     */
    public synchronized void stopTyping(){
        if(!started)
            return;

        removeTypingMessage();

        // Refresh now
        refreshMessages();
    }

    /**
     * When enabled, adds at most one placeholder, then restarts the 15-second timeout on every
     * call, so repeated signals keep it visible. Example: signals at 0 s and 10 s remove it at 25
     * s.
     */
    public void setTypingIndicator(boolean enabled){
        if(enabled){
            // Append message, unless the typing message is already shown
            if(!typingPending) {
                // The placeholder carries the operator's name, the localized typing text and type
                // 3, so removeTypingMessage can find it.
                app.addMessage(ChatMessage.createWithType(session.getOperatorName(), getActivity().getString(R.string.typing), 3));

                refreshMessages();
            }

            typingPending = true;

            // Update timer
            typingHandler.removeCallbacks(typingTimeout);
            typingHandler.postDelayed(typingTimeout, 15000);
        }
        else{
            removeTypingMessage();
        }
    }

    /**
     * Assumes the latest change is one appended item: it notifies an insert at the last index and
     * scrolls there. Returns early before onCreate has set app.
     */
    public void refreshMessages(){
        if(app == null)
            return;

        // Refresh display
        adapter.notifyItemInserted(app.messages.size() - 1);
        scrollToLatest();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // This cast comes on top of BaseFragment's cast in onAttach(Context), so the host must
            // implement both listener interfaces.
            listener = (OnChatFragmentListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString()
                    + " must implement OnChatFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app.messages is the list the adapter shows; it is shared with whatever code adds
        // messages to the application.
        app = LiveLetApplication.getInstance();
        session = LiveLetApplication.getCore();
        imageLoader = app.getImageDownloader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_chat, container, false);

        messagesView = rootView.findViewById(R.id.messages);
        // Tells the RecyclerView that its size does not depend on the adapter's contents, so item
        // changes avoid a full relayout.
        messagesView.setHasFixedSize(true);

        LinearLayoutManager mgr = new LinearLayoutManager(getActivity());
        mgr.setOrientation(LinearLayoutManager.VERTICAL);
        messagesView.setLayoutManager(mgr);

        // The adapter wraps app.messages directly, so each insert into or removal from that list
        // needs the matching notify call.
        adapter = new MessageAdapter(app.messages);
        messagesView.setAdapter(adapter);

        return rootView;
    }

    private RecyclerView messagesView = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showContactName();

        final EditText inputMessage = view.findViewById(R.id.et_chat_inputmsg);
        inputMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Clears the hint on focus; it is not restored when focus is lost.
                if(b)
                    inputMessage.setHint("");
            }
        });

        inputMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reports true on the first change and false whenever the text becomes empty.
                // Example: typing "h" reports true, deleting it reports false, and typing again
                // reports true.
                if(!typing){
                    typing = true;

                    listener.onTypingChanged(true);
                }

                // Check if last
                if(typing && charSequence.length() == 0){
                    typing = false;

                    listener.onTypingChanged(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    public void showContactName(){
        // Does nothing before onCreateView or after onDestroyView, since rootView is null then.
        if(rootView == null)
            return;

        TextView tvName = rootView.findViewById(R.id.tv_opr_contactname);
        if(tvName != null)
            tvName.setText(session.getOperatorName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The operator photo is loaded from its URL, with the avatar as fallback.
        imageLoader.loadImage(session.getOperatorPhotoUrl(), (ImageView) rootView.findViewById(R.id.iv_opr_photo), R.drawable.avatar);
        // On send, typing is reset first. Clearing the field then makes the watcher report true
        // and then false, so the host ends with typing off. The type-1 message has an empty name
        // and is not added to app.messages here.
        Button button = rootView.findViewById(R.id.btn_chat_send);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // End typing
                typing = false;

                EditText inputMessage = rootView.findViewById(R.id.et_chat_inputmsg);
                final String message = inputMessage.getText().toString();

                // Ignore empty input
                if (TextUtils.isEmpty(message))
                {
                    return;
                }

                // Clean input
                inputMessage.setText("");

                // Signal
                listener.onMessageSent(ChatMessage.createWithType("", message, 1));
            }
        });

        // Remaining time
        if(session.isStatusSet()){
            // With a status set, the label reads remaining time and the timer counts down from
            // session.getStatus(); otherwise it counts elapsed seconds up from zero.
            TextView tv = rootView.findViewById(R.id.chat_timer_label);
            tv.setText(R.string.remaining_time);
        }

        // Set before the first refresh and before onChatReady, so stopTyping calls made from that
        // callback are not ignored.
        started = true;

        refreshMessages();

        // Inform activity
        listener.onChatReady();

        // Start chat timer
        timer = new ChatTimer(session.getStatus(), session.isStatusSet());
        // The timer runs on its own thread until onDestroyView cancels it; its view updates go
        // through uiHandler.
        new Thread(timer).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        timer.cancel();
        timer = null;

        // A null rootView makes pending timer posts and showContactName do nothing.
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Sleeps one second between ticks; with countDown true it shows remaining time decreasing,
     * otherwise elapsed seconds.
     */
    private class ChatTimer implements Runnable{
        /**
         * These counters are touched only by tick, on the timer thread.
         */
        private int elapsed = 0;
        private int remaining = 0;
        /**
         * volatile, so a cancel made on the main thread is seen by the loop on the timer thread.
         */
        private volatile boolean running = true;
        private volatile boolean finished = false;
        private boolean countDown;

        public ChatTimer(int remaining, boolean countDown){
            this.remaining = remaining;
            this.countDown = countDown;
        }

        /**
         * Example with countDown and remaining 2: successive ticks show 1, 0, then a negative
         * value. A label starting with "-" switches the text to the negative color.
         */
        private void tick(){
            elapsed += 1;

            // Decrease the remaining time
            if(countDown)
                remaining -= 1;

            // Get values for UI
            final String durationLabel = FormatUtils.formatDurationWithSeconds(countDown ? remaining : elapsed);
            // 0 means the color was not found; the text color is then left unchanged.
            int colorNegativeTime = 0;

            try {
                colorNegativeTime = getResources().getColor(R.color.chat_duration_negative);
            }catch(Resources.NotFoundException ex){} // Do nothing on exception

            final int color = colorNegativeTime;

            // Set UI
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted runnables can run after onDestroyView, and this check keeps them off
                    // the destroyed view.
                    if(rootView == null)
                        return;

                    TextView tv = rootView.findViewById(R.id.chat_timer);
                    if(tv != null){
                        tv.setText(durationLabel);

                        // Change color if negative
                        if(countDown && durationLabel.startsWith("-") && color != 0)
                            tv.setTextColor(color);
                    }
                }
            });
        }

        public void cancel(){
            running = false;
            finished = true;
        }

        @Override
        public void run() {
            // Loop until cancelled

            while(running && !finished){
                // The sleep comes before the running check, so the first tick is one second after
                // start and a cancel during the sleep skips the pending tick. An interrupt is only
                // logged, and the loop continues.
                try {
                    Thread.sleep(1000);

                    if(running)
                        tick();
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
