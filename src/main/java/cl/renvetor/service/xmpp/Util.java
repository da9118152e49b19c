/*
 * Null-tolerant string checks: two strings match if both null or equal after trimming; blank means
 * null or whitespace-only.
 */
package cl.renvetor.service.xmpp;

public class Util {
    public static boolean compareStringsIncludingNulls (String a, String b) {
        return !((a==null && b!=null) || (a!=null && b==null) || (a!=null && b!=null && !a.trim().equals(b.trim())));
    }

    public static boolean isNullOrEmpty(String value) {
        return ((value == null) || value.trim().equals(""));
    }

}
