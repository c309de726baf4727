/* Stand-in for the bridge library's XML helpers (see README). */
package MITI.util;

/** XML text helpers. */
public final class XmlUtil {

    private XmlUtil() {
    }

    /** Escapes &amp; &lt; &gt; &quot; and &apos; for use in XML text or attributes; null gives null. */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
