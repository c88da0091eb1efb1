/*
 * Binds chat messages to RecyclerView rows. onCreateViewHolder inflates one row layout and finds
 * its name, text and time views once, and onBindViewHolder copies the message at the given
 * position into them.
 */
package net.calrinex.support.livelet.gui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.calrinex.support.livelet.R;
import net.calrinex.support.livelet.data.ChatMessage;

/**
 * Shows each chat message's name, text and time; reads the list it was given, so the list's owner
 * adds and removes the messages and tells this adapter.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {
    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final TextView time;

        MessageHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_msg_name);
            message = view.findViewById(R.id.tv_msg_text);
            time = view.findViewById(R.id.tv_msg_time);
        }
    }

    private final List<ChatMessage> messages;

    public MessageAdapter(List<ChatMessage> messages) {
        // The list is kept by reference, so the count and the positions follow the owner's list as
        // it changes.
        this.messages = messages;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves the RecyclerView to add the row itself, while the parent still
        // supplies the row's layout parameters.
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        ChatMessage message = messages.get(position);
        holder.name.setText(message.getName());
        holder.message.setText(message.getMessage());
        holder.time.setText(message.getTime());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
