// Stand-in for the in-app billing client's product details (not served here).
package com.a.a.a.a;

public class h {
    /** Product id. */
    public final String a;
    /** Title. */
    public final String b;
    /** Price text. */
    public final String o;

    public h(String a, String b, String o) {
        this.a = a;
        this.b = b;
        this.o = o;
    }
}
