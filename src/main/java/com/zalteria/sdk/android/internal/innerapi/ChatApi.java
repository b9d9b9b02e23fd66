/*
 * Declares the chat and account operations that InnerApiProvider.getChatApi serves from
 * AccountManager2. These cover location and chat fetching, credential checks, sign-up,
 * invitations, logout and session values. Several fetch methods both return a list and take a
 * callback, so callers may get results either way, depending on the implementation.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.Callbacks.GenericCallback;
import com.zalteria.sdk.android.Callbacks.VoidCallback;
import com.zalteria.sdk.android.MessagingService.ItemCallback;
import com.zalteria.sdk.android.calllog.Reading;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.internal.innerapi.model.LocationInfo;
import com.zalteria.sdk.android.internal.innerapi.model.MemberInfo;

import java.util.ArrayList;
import java.util.List;

public interface ChatApi {

    ArrayList<LocationInfo> fetchLocations(GenericCallback<ArrayList<LocationInfo>> callback);

    /**
     * Selects how signUp registers the account.
     */
    enum RegistrationType {
        SIGN_UP,
        INVITATION
    }

    /**
     * Receives the result of fetchChats: either the chat list or an error code with its message.
     */
    interface ChatListCallback {
        public void onSuccess(List<ChatDetails> list);
        public void onError(int error, String errorMessage);
    }


    ArrayList<ChatDetails> fetchChats(String username, ChatListCallback chatCallback);

    void reset();

    ArrayList<ChatDetails> getChatsFor(String username);

    Reading getChatDetails(String jid, ItemCallback itemCallback);

    boolean verifyCredentials(String username, String password, String registrationSource, String registrationinstance, String entity);

    /**
     * The outcome, a MemberInfo on success, is delivered only through the GenericCallback.
     */
    void signUp(RegistrationType registrationType, String SERVINumber, String appId, GenericCallback<MemberInfo> callback);

    void logout();

    boolean isRegistered();

    void sendInvitation(String number, String regionCode, String userToken, VoidCallback callback);

    void inviteNumbers(List<String> values);

    String getSessionValue(String key);
}
