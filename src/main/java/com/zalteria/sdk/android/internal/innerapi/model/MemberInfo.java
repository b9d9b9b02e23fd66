/*
 * Public mutable fields describing a member. toString defers to Object's default.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class MemberInfo {

    public String name;
    public String id;
    public String avatarUrl;
    public boolean online;
    @Override
    public String toString() {
        return super.toString();
    }

}
