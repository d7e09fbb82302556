// Stand-in for Flipboard's Seneca SDK entry point (a Kotlin SDK never served on Maven Central).
// News is off in this app (JigsawSettings.news() is never set) and there is no Flipboard service
// here: displays are not reported and items are not handed to a Flipboard app.
package flipboard.seneca;

import flipboard.seneca.model.FlipboardItem;

public final class Seneca {

    public static final Seneca INSTANCE = new Seneca();

    private Seneca() {
    }

    public void itemDisplayed(FlipboardItem item) {
    }

    public void openItem(FlipboardItem item) {
    }
}
