package com.callator.android.IM;

/**
 * A recipient handed to ChatLauncher.startChat: a name and a number.
 */
public class MessageItem {
    final ChatLauncher launcher;
    final String name;
    final String number;

    public MessageItem(ChatLauncher launcher, String name, String number) {
        this.launcher = launcher;
        this.name = name;
        this.number = number;
    }
}
