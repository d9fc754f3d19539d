/* Stand-in: the I/O library's segment-size field the app assigns. It only holds the value: okio's segment size is fixed. */
package a;

public class t {
    public static int a_3 = 8192;
}
