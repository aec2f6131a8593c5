/*
 * Pairs the live player screen with its presenter. Presenter methods start requests to the live
 * server, whose answers come back as the View's init and show calls. The View also takes IM
 * signals, chat messages and the network state from a broadcast receiver. The entry parameters
 * returned through initModules feed the member, join and room calls.
 */
package com.weldemex.eslive.athena.contract;

import com.weldemex.eslive.athena.entity.BrushPath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import java.util.List;

public interface LiveViewContract {

    interface View {
        void initModules(EntryParams entryParams);

        void initLiveMembers(LiveMembers liveMembers);

        void showCourseware(MediaDocument mediaDocument, List<BrushPath> coursePathList);

        void showBlackboardPath(List<BrushPath> pathList);

        void receiverSignal(MessageEntity entity);

        void receiverMessage(MessageEntity messageEntity);

        void setNetworkState(int isConnected);
    }

    interface Presenter {
        void initLiveParams();

        void initLiveMembers(EntryParams entryParams);

        void joinLiveRoom(EntryParams entryParams);

        void getBlackboardPaths(String roomNo);

        void getCourseware(String roomNo, String mediaId);
    }
}
