/*
 * Shows the member's game friends in a grid and lets each one be blocked or unblocked. onCreate
 * binds the grid to an adapter that reads the friends list. It then loads that list through
 * PPFriendApi.requestFriends inside a PPCallbackDialog. Each row's button calls block, which asks
 * the platform for the opposite of the friend's current flag and, on success, flips the flag
 * locally and redraws. Any dismiss reports success with null, except after a failed load, where
 * only the failure is reported.
 */
package com.brareno.member.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.R;
import com.brareno.base.callback.PPCallback;
import com.brareno.base.dialog.PPCallbackDialog;
import com.brareno.base.exception.PPException;
import com.brareno.member.api.PPFriendApi;
import com.brareno.member.api.model.Friend;
import com.brareno.network.PPNetworkError;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's game friends, each with a button that blocks it (or lifts its block). Closing the
 * dialog succeeds; a friend list that cannot be read fails the callback.
 */
public class PPFriendBlockDialog extends Dialog {
    private final PPCallback<Void> callback;
    private final List<Friend> friends = new ArrayList<>();
    /**
     * The adapter reads the friends field directly, so any change to that list must be followed by
     * notifyDataSetChanged for the grid to show it.
     */
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Friend getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the friend's member id, which is the same id that block sends to the
            // platform.
            return friends.get(position).getMemberId();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // The grid hands back recycled rows, so a row is inflated only when there is none to
            // reuse.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.pp_row_image, parent, false);
            }
            Friend friend = getItem(position);
            ((TextView) row.findViewById(R.id.pp_tv_title)).setText(friend.getNickname());
            ImageView button = row.findViewById(R.id.pp_image);
            button.setImageResource(friend.isBlocked() ? R.drawable.pp_btn_friend_unblock : R.drawable.pp_btn_friend_block);
            // The listener is set again on every bind because a recycled row may still hold
            // another friend's listener; it captures the friend at this position.
            button.setOnClickListener(v -> block(friend));
            return row;
        }
    };

    public PPFriendBlockDialog(Context context, PPCallback<Void> callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pp_dialog_gridview);
        ((TextView) findViewById(R.id.pp_tv_title)).setText(R.string.pp_friends_setting);
        ((GridView) findViewById(R.id.pp_gridview)).setAdapter(adapter);
        findViewById(R.id.pp_btn_close).setOnClickListener(v -> dismiss());
        // Both the close button and any other dismiss report success with a null result.
        setOnDismissListener(d -> callback.onSuccess(null));

        PPCallbackDialog<List<Friend>> dialog = new PPCallbackDialog<List<Friend>>(getContext(), null) {
            @Override
            public void onSuccess(List<Friend> result) {
                // The result is appended to a list that starts empty, and the empty-list message
                // is shown only when no friend came back.
                friends.addAll(result);
                findViewById(R.id.pp_tv_message).setVisibility(friends.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(PPException e) {
                // The dismiss listener is cleared first so that the dismiss does not also call
                // onSuccess; the caller gets only onFail.
                setOnDismissListener(null);
                dismiss();
                callback.onFail(e);
            }
        };
        dialog.setTask(PPFriendApi.requestFriends(dialog));
    }

    private void block(Friend friend) {
        PPCallbackDialog<Boolean> dialog = new PPCallbackDialog<Boolean>(getContext(), null) {
            @Override
            public void onSuccess(Boolean result) {
                // The flag is flipped locally instead of reloading the list, because the request
                // asked for the opposite of the old flag.
                friend.setBlocked(!friend.isBlocked());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(PPException e) {
                PPNetworkError.showErrorDialog(getContext(), e);
            }
        };
        // The second argument is the new state: a blocked friend (true) is sent false, which lifts
        // the block.
        dialog.setTask(PPFriendApi.requestFriendBlock(friend.getMemberId(), !friend.isBlocked(), dialog));
    }
}
