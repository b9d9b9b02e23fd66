/*
 * Checked I/O exception type whose constructor takes only a message.
 */
package com.google.a.b;

import java.io.IOException;

public final class d_2 extends IOException {
    public d_2(String msg) {
        super(msg);
    }
}
