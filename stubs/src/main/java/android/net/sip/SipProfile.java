// Stand-in for android.net.sip.SipProfile (not in android-all 35): a SIP account, user name at a
// domain, with the URI "sip:user@domain" the stand-in SipManager files registrations and calls under.
package android.net.sip;

import java.text.ParseException;

public class SipProfile {

    private final String userName;
    private final String domain;
    private final String password;

    private SipProfile(String userName, String domain, String password) {
        this.userName = userName;
        this.domain = domain;
        this.password = password;
    }

    /** "sip:user@domain". */
    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Reads "sip:user@domain" or "user@domain" (the "sip:" scheme is optional); used by the stand-in
     * stack for the URIs the app passes as strings.
     */
    static SipProfile fromUriString(String uriString) throws ParseException {
        if (uriString == null) {
            throw new ParseException("no SIP URI", 0);
        }
        String uri = uriString.trim();
        int offset = 0;
        if (uri.regionMatches(true, 0, "sip:", 0, 4)) {
            uri = uri.substring(4);
            offset = 4;
        }
        int at = uri.indexOf('@');
        if (at < 0) {
            throw new ParseException("not a SIP URI: " + uriString, offset);
        }
        return new Builder(uri.substring(0, at), uri.substring(at + 1)).build();
    }

    public static class Builder {

        private final String userName;
        private final String serverDomain;
        private String password;

        public Builder(String userName, String serverDomain) throws ParseException {
            if (userName == null || userName.length() == 0) {
                throw new ParseException("empty SIP user name", 0);
            }
            if (serverDomain == null || serverDomain.length() == 0) {
                throw new ParseException("empty SIP domain", 0);
            }
            checkChars(userName);
            checkChars(serverDomain);
            this.userName = userName;
            this.serverDomain = serverDomain;
        }

        private static void checkChars(String part) throws ParseException {
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c == '@' || c == ':' || c == '<' || c == '>' || c == '"' || Character.isWhitespace(c)) {
                    throw new ParseException("invalid character in SIP URI part: " + part, i);
                }
            }
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public SipProfile build() {
            return new SipProfile(userName, serverDomain, password);
        }
    }
}
