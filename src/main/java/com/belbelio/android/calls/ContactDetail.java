/*
 * Serializable holder for one contact detail: its value, caption, type, path and primary flag.
 */
package com.belbelio.android.calls;

import java.io.Serializable;

public class ContactDetail implements Serializable {
    public String path;
    public String value;
    public boolean primary;
    public String caption;
    public int type;
}
