/*
 * Looks up a named parameter in a Message or its parameter Vector. It returns the value of the
 * first parameter whose name matches exactly, or null when either argument is null or nothing
 * matches.
 */
package com.zalteria.sdk.android.internal.service.sip;

import java.util.Vector;

import se.nordevo.keymessages.Message;
import se.nordevo.keymessages.MessageParam;

public class MessageUtils {

    public static String getParameterValue(Vector<MessageParam> parameters, String parameterName) {

        if (parameters != null && parameterName != null) {
            for (MessageParam param : parameters) {
                if (parameterName.equals(param.getName())) {
                    return param.getValue();
                }
            }
        }
        return null;
    }

    public static String getParameterValue(Message msg, String parameterName) {
        return msg != null && parameterName != null ?
                getParameterValue(msg.getParameters(), parameterName) : null;
    }
}
