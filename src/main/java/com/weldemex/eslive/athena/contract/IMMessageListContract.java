/*
 * Declares the chat panel's callbacks: incoming lines, ban, all-ban, lifting a ban, and the socket
 * connect state.
 */
package com.weldemex.eslive.athena.contract;

import com.weldemex.eslive.athena.entity.ChatMessageEntity;

public interface IMMessageListContract {

    interface View {
        void receiver(ChatMessageEntity chatMessageEntity);

        void ban();

        void allBan();

        void relieve();

        void setConnectState(int isConnected);
    }
}
