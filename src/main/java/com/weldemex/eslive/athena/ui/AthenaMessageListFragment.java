/*
 * Shows a live room's chat in a list, sends typed lines to the chat conversation through the IM
 * client, and reflects ban and connection state in the input. Ban, all-ban and relieve only choose
 * the input hint, and the input and send button are enabled just when that hint is the plain chat
 * hint. State set before the view exists is kept in fields and applied in onCreateView. Each sent
 * line is added to the list locally before it goes to the IM client.
 */
package com.weldemex.eslive.athena.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.contract.IMMessageListContract;
import com.weldemex.eslive.athena.entity.ChatMessageEntity;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.util.LiveImClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat panel of a live room: the messages, an input and a send button.
 */
public class AthenaMessageListFragment extends Fragment implements IMMessageListContract.View {
    private static final String ENTRY_PARAMS = "entry_params";
    /**
     * Used as the type of every outgoing chat msg built in send.
     */
    private static final String CHAT_TYPE = "0102000500011";

    /**
     * Backs the adapter directly, so rows appear by adding here and notifying the adapter.
     */
    private final List<ChatMessageEntity> mMessages = new ArrayList<>();
    private ArrayAdapter<ChatMessageEntity> mAdapter;
    private EditText mInputView;
    private Button mSendButton;
    private TextView mDisconnectedView;
    private int mHintResId = R.string.chat_hint;
    /**
     * 1 stands for connected. Only 0 shows the disconnected notice, so any other value hides it.
     */
    private int mConnectState = 1;

    public static AthenaMessageListFragment newInstance(EntryParams entryParams) {
        Bundle args = new Bundle();
        args.putSerializable(ENTRY_PARAMS, entryParams);
        AthenaMessageListFragment fragment = new AthenaMessageListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.athena_message_list_layout, container, false);
        mAdapter = new ArrayAdapter<ChatMessageEntity>(getContext(), android.R.layout.simple_list_item_1, mMessages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates simple_list_item_1, whose root is a TextView, and its
                // text is then replaced with the chat_row format of name, role and text. Received
                // lines align to the start and the user's own lines to the end.
                TextView row = (TextView) super.getView(position, convertView, parent);
                ChatMessageEntity message = getItem(position);
                row.setText(getString(R.string.chat_row, message.getName(), message.getRole(), message.getText()));
                row.setGravity(message.isReceived() ? Gravity.START : Gravity.END);
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.lv_chat_message)).setAdapter(mAdapter);
        mInputView = (EditText) view.findViewById(R.id.et_chat_input);
        mSendButton = (Button) view.findViewById(R.id.btn_chat_send);
        mDisconnectedView = (TextView) view.findViewById(R.id.tv_chat_disconnected);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(mInputView.getText().toString());
            }
        });
        // Applying the stored hint and connect state here covers calls that arrived while the view
        // did not exist.
        showInputState();
        setConnectState(mConnectState);
        return view;
    }

    private void send(String text) {
        // Whitespace-only input is dropped without clearing the field; any other input is sent
        // untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        EntryParams entryParams = (EntryParams) getArguments().getSerializable(ENTRY_PARAMS);
        // The line appears as the user's own, with the role and name from the entry, before the
        // send is attempted.
        receiver(new ChatMessageEntity(false, entryParams.getCurrentRole(), entryParams.getClientName(), text,
                System.currentTimeMillis()));
        mInputView.setText("");
        try {
            // Builds {"type":CHAT_TYPE,"data":{"text":…}}, the shape LiveMessageBody splits into
            // type and data.
            JSONObject msg = new JSONObject().put("type", CHAT_TYPE).put("data", new JSONObject().put("text", text));
            LiveImClient.getIMClient(getContext()).sendMessage(entryParams.getChatConversationNo(), msg.toString());
        } catch (JSONException e) {
            // None of these puts has a null name or a numeric value, so a JSONException is not
            // expected here; if one occurs, it is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The ids of the views whose taps must not hide the keyboard.
     */
    public int[] getTouchViewIds() {
        return new int[]{R.id.et_chat_input, R.id.btn_chat_send};
    }

    @Override
    public void receiver(ChatMessageEntity chatMessageEntity) {
        mMessages.add(chatMessageEntity);
        // Messages can arrive before onCreateView builds the adapter. They are kept in the list
        // and shown once the adapter is attached.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void ban() {
        mHintResId = R.string.chat_ban_hint;
        showInputState();
    }

    @Override
    public void allBan() {
        mHintResId = R.string.chat_all_ban_hint;
        showInputState();
    }

    @Override
    public void relieve() {
        mHintResId = R.string.chat_hint;
        showInputState();
    }

    @Override
    public void setConnectState(int isConnected) {
        mConnectState = isConnected;
        // Without a view, the state is only stored, and onCreateView applies it later.
        if (mDisconnectedView != null) {
            mDisconnectedView.setVisibility(isConnected == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void showInputState() {
        // mSendButton is set together with mInputView in onCreateView, so checking one guards
        // both.
        if (mInputView == null) {
            return;
        }
        // Comparing resource ids means only the initial hint or relieve's hint allows sending. For
        // example, after ban both the input and the button stay disabled until relieve.
        boolean canSend = mHintResId == R.string.chat_hint;
        mInputView.setHint(mHintResId);
        mInputView.setEnabled(canSend);
        mSendButton.setEnabled(canSend);
    }
}
