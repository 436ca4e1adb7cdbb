/*
 * Turns each CallHistoryEntry into a list row showing the number, a formatted date, an icon for
 * the call direction and a call button. Tapping the row or the button passes the number to the
 * context, which must implement OnAdapterInteractionListener for the constructor to succeed. The
 * adapter keeps the list it was given and reads rows and the count from it directly.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallHistoryListAdapter extends ArrayAdapter<CallHistoryEntry> {

    private Context context;
    private List<CallHistoryEntry> callHistoryEntries;
    OnAdapterInteractionListener mCallback;
    Typeface font;

    public CallHistoryListAdapter(Context context, int resource, List<CallHistoryEntry> entries) {
        super(context, resource, entries);
        this.context = context;
        this.callHistoryEntries = entries;
        try {
            // The cast is done at construction, so a context that does not implement the listener
            // fails immediately instead of on the first tap.
            mCallback = (OnAdapterInteractionListener) this.context;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.context.toString()
                    + " must implement OnAdapterInteractionListener");
        }
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        final CallHistoryEntry entry = callHistoryEntries.get(position);

        // A recycled row is reused as is, and a new one is inflated only when the list has none to
        // give back.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_list_item, null);
        }

        TextView number = (TextView) convertView.findViewById(R.id.number);
        number.setTypeface(font);
        number.setText(entry.getNumber());

        TextView date = (TextView) convertView.findViewById(R.id.date);
        date.setTypeface(font);
        // The stored timestamp is milliseconds since the epoch and is shown as day/month/year with
        // a 24-hour time in the device's default time zone.
        Date dateObj = new Date(entry.getTimestamp());
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        date.setText(df.format(dateObj));

        ImageView type = (ImageView) convertView.findViewById(R.id.type);
        String callType = entry.getType();
        // Any type other than "outgoing" or "incoming", including "missed", gets the missed-call
        // icon.
        if (callType.equals("outgoing")) {
            type.setImageResource(R.drawable.call_placed);
        } else if (callType.equals("incoming")) {
            type.setImageResource(R.drawable.call_received);
        } else {
            type.setImageResource(R.drawable.call_missed);
        }

        ImageButton callBtn = (ImageButton) convertView.findViewById(R.id.call);
        // A new listener is built on every bind, so a recycled row always dials the entry it
        // currently shows; an entry with an empty number does nothing when tapped.
        View.OnClickListener callClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (entry.getNumber().length() > 0) {
                    mCallback.placeCallFromHistory(entry.getNumber());
                }
            }
        };
        callBtn.setOnClickListener(callClickListener);
        // The whole row shares the button's listener, so tapping anywhere on it places the call.
        convertView.setOnClickListener(callClickListener);

        return convertView;
    }

    @Override
    public int getCount() {
        return callHistoryEntries.size();
    }

    public interface OnAdapterInteractionListener {
        public void placeCallFromHistory (String number);
    }
}
