/*
 * Routes the IM client's broadcasts to a live view. A state extra becomes setNetworkState;
 * otherwise a MessageEntity extra goes to receiverMessage when its cmd is message, and to
 * receiverSignal for any other cmd.
 */
package com.weldemex.eslive.athena.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

/**
 * Hands the IM client's broadcasts to the live view: messages, signals and the socket's state.
 */
public class AthenaIMBroadcastReceiver extends BroadcastReceiver {
    private final LiveViewContract.View mView;

    public AthenaIMBroadcastReceiver(LiveViewContract.View view) {
        mView = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state check comes first, so an intent carrying both extras reports only the state.
        if (intent.hasExtra(LiveImClient.EXTRA_STATE)) {
            mView.setNetworkState(intent.getIntExtra(LiveImClient.EXTRA_STATE, 0));
            return;
        }
        MessageEntity entity = (MessageEntity) intent.getSerializableExtra(LiveImClient.EXTRA_MESSAGE);
        // An intent with neither extra is ignored.
        if (entity == null) {
            return;
        }
        if ("message".equals(entity.getCmd())) {
            mView.receiverMessage(entity);
        } else {
            mView.receiverSignal(entity);
        }
    }
}
