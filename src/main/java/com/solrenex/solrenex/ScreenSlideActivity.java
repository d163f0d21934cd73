/*
 * Shows one conversation as swipeable pages. onCreate reads the message and date of each row for
 * the "chatWith" jid into two parallel lists, oldest first, then marks every row of that jid read,
 * which notifies the chat list. A FragmentStatePagerAdapter turns each list position into a
 * ScreenSlidePageFragment whose arguments carry that message and date, and the pager opens on the
 * last page. The fragment splits the stored body into sign and text to choose the emoticon and the
 * caption. The reply button forwards the partner, the name and the invite flag to
 * EmojiPickerActivity.
 */
package com.solrenex.solrenex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One conversation: a page a message, oldest first, opened on the newest. Opening it marks the
 * conversation read; reply opens the picker for the same partner.
 */
public class ScreenSlideActivity extends FragmentActivity {

    /**
     * Parallel to dates: index i of both lists describes the same message. Both are filled once in
     * onCreate and read by the adapter.
     */
    private ArrayList<String> messages = new ArrayList<String>();
    private ArrayList<Long> dates = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        final String chatWith = getIntent().getStringExtra("chatWith");
        final String name = getIntent().getStringExtra("name");
        // Without a contact name, the title is the part of the JID before "@", so "19998887777@" +
        // Constants.HOST shows "19998887777".
        setTitle(name == null ? chatWith.split("@")[0] : name);

        // A null sortOrder makes ChatProvider sort by date and then _id, so list order is
        // conversation order.
        Cursor c = getContentResolver().query(ChatProvider.CONTENT_URI,
                new String[] { "message", "date" }, "jid = ?", new String[] { chatWith }, null);
        while (c.moveToNext()) {
            messages.add(c.getString(0));
            dates.add(c.getLong(1));
        }
        c.close();

        // Marks incoming and outgoing rows alike. Only incoming unread rows count toward the
        // badge, so the partner's count drops to 0.
        ContentValues values = new ContentValues();
        values.put("read", ChatProvider.READ);
        getContentResolver().update(ChatProvider.CONTENT_URI, values, "jid = ?",
                new String[] { chatWith });

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentStatePagerAdapter keeps live fragments only for pages near the current one and
        // saves the state of the others.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putString("message", messages.get(position));
                args.putLong("date", dates.get(position));
                Fragment page = new ScreenSlidePageFragment();
                page.setArguments(args);
                return page;
            }

            @Override
            public int getCount() {
                return messages.size();
            }
        });
        // The last index is the newest message; for example, two messages open on index 1.
        pager.setCurrentItem(messages.size() - 1);

        Button btnReply = (Button) findViewById(R.id.button_reply);
        btnReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ScreenSlideActivity.this, EmojiPickerActivity.class);
                myIntent.putExtra("chatWith", chatWith);
                myIntent.putExtra("contactName", name);
                // The incoming displayReInviteDialog flag is passed on as the picker's
                // displayInviteDialog extra, defaulting to false.
                myIntent.putExtra("displayInviteDialog",
                        getIntent().getBooleanExtra("displayReInviteDialog", false));
                startActivity(myIntent);
            }
        });
    }

    /**
     * Static, with all its data in its arguments, so the system can recreate it after a
     * configuration change.
     */
    public static class ScreenSlidePageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View page = inflater.inflate(R.layout.page_screen_slide, container, false);
            String message = getArguments().getString("message");
            String sign = Constants.NO_SIGN;
            String text = message;
            // "<sign>:<text>"; a message without a sign prefix, such as a logged invite, is text
            String[] parts = message.split(":", 2);
            // Only a prefix equal to NO_SIGN or made only of digits counts as a sign, so text that
            // merely contains a colon stays whole. "3:first" gives sign 3 and text "first", while
            // "note: hi" stays as text. The limit of 2 keeps any later colons inside the text.
            if (parts.length == 2 && (parts[0].equals(Constants.NO_SIGN) || parts[0].matches("\\d+"))) {
                sign = parts[0];
                text = parts[1];
            }
            // Sign 3 loads drawable/emoticon3. With NO_SIGN the image view is left without a
            // drawable.
            if (!sign.equals(Constants.NO_SIGN)) {
                ImageView emoji = (ImageView) page.findViewById(R.id.emoji);
                emoji.setImageResource(getResources().getIdentifier("drawable/emoticon" + sign,
                        null, getActivity().getPackageName()));
            }
            // When the text equals NO_SHORT_TEXT, the caption view keeps whatever the layout gives
            // it.
            if (!text.equals(Constants.NO_SHORT_TEXT)) {
                ((TextView) page.findViewById(R.id.shortText)).setText(text);
            }
            ((TextView) page.findViewById(R.id.date_stamp)).setText(DateFormat.getDateTimeInstance()
                    .format(new Date(getArguments().getLong("date"))));
            return page;
        }
    }
}
