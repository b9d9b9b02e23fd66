/*
 * A serializable chat participant with an id, a name and an optional nickname, where toString
 * picks the label to show.
 */
package com.zalteria.sdk.android;

import java.io.Serializable;

public class Participant implements Serializable {
    private long id;
    private String name, nickname;

    public String getNickname() {
        return nickname;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // Prefers the nickname whenever it is non-null, even when it is empty, and otherwise falls
        // back to the name, which may itself be null. With name "Ann" and nickname null the result
        // is "Ann", and with nickname "A" it is "A".
        String name = getName();
        if(getNickname() != null) {
            name = getNickname();
        }
        return name;
    }
}
