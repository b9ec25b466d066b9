// Stand-in for github.ankushsachdeva.emojicon.emoji.Emojicon (the emojicon library, not served by any
// registry): one emoji of the stand-in EmojiconsPopup, as the text it puts into a field.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    /** The emoji of one Unicode code point, e.g. 0x1F600. */
    public Emojicon(int codePoint) {
        this(new String(Character.toChars(codePoint)));
    }

    /** An emoji given as its characters (for sequences of several code points). */
    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
