/*
 * Callback contract for an audio call session: implementers receive invitations, group invitee
 * list updates, per-user enter, leave, reject, no-response and busy notices, call cancel, timeout
 * and end, errors, audio availability changes and a map of user ids to voice volume.
 */
package com.beldalix.modules.audio;

import java.util.List;
import java.util.Map;

public interface TRTCAudioCallListener {
    void onError(int errorCode, String errorMsg);

    void onInvited(String inviter, List<String> inviteeList, boolean isFromGroup, int callType);

    void onGroupCallInviteeListUpdate(List<String> userIdList);

    void onUserEnter(String userId);

    void onUserLeave(String userId);

    void onReject(String userId);

    void onNoResp(String userId);

    void onLineBusy(String userId);

    void onCallingCancel();

    void onCallingTimeout();

    void onCallEnd();

    void onUserAudioAvailable(String userId, boolean available);

    void onUserVoiceVolume(Map<String, Integer> volumeMap);
}
