package com.zalteria.sdk.android;

import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.calllog.LabelPair;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.calllog.MissedCallEntry;
import com.zalteria.sdk.android.calllog.Reading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most operations here are asynchronous. Results arrive on the passed callback, either via
 * onSuccess or via onError with an integer code and message text.
 */
public interface MessagingService {
    public interface CallListCallback {
        void onSuccess(ArrayList<Country> list);
        void onError(int error, String text);
    }

    public void connect(Callbacks.VoidCallback callback);

    public void createConversation(String number, String countryIso, String name, String gcmRegId, Callbacks.VoidCallback callback);

    public void deleteConversation(String code, Callbacks.VoidCallback callback);

    public void fetchCallLogs(MessageListCallback callback);

    public void fetchConversations(CallListCallback callback);

    /**
     * The session and user ids are returned synchronously rather than through a callback.
     */
    public String getSessionId();

    public String getUserId();

    public ArrayList<String> getConversationIds();

    public boolean hasAccount(String number);

    public boolean isConnected();

    public void joinConversation(String number, String regionCode, Callbacks.VoidCallback callback);

    public ArrayList<Location> listMessages(String iso);

    public void leaveConversation(String code, Callbacks.VoidCallback callback);

    public void muteConversation(String code, Callbacks.VoidCallback callback);

    public void loadConversation(String iso, ConversationListCallback callback);

    public void registerListener(Callbacks.GenericCallback<Country> listener);

    public void sendMessage(String number, String iso, StatsCallback callback);

    public void sendMessageAsync(String number, String iso, StatsCallback callback, boolean onlyForFree);

    public Date getServerTime(TimeCallback callack);

    public interface ConversationListCallback {
        void onSuccess(ArrayList<Location> list);
        void onError(int error, String text);
    }

    public interface MessageListCallback {
        void onSuccess(ArrayList<LabelPair> list);
        void onError(int error, String text);
    }

    /**
     * NamedListCallback, ItemCallback and TimeCallback have no error method. Their int argument
     * comes before the payload.
     */
    public interface NamedListCallback {
        void onResult(int count, ArrayList<MissedCallEntry> list);
    }

    public interface ItemCallback {
        void onResult(int count, Reading reading);
    }

    /**
     * On success this receives the rates, the number's country ISO, whether it is in the own
     * country, its ZKTelephony.CallType, the rate ISO and the number.
     */
    public interface StatsCallback {
        void onSuccess(List<Float> rates, String countryIso, boolean isSelfCall, ZKTelephony.CallType type, String iso, String number);
        void onError(int error, String text);
    }

    public interface TimeCallback {
        void onResult(int count, Date date);
    }
}
