// Stand-in for Flipboard Seneca SDK's FlipboardItem model (never served on Maven Central). The
// Kotlin-internal getter name getInternalId$seneca_release is kept as the callers use it.
package flipboard.seneca.model;

public final class FlipboardItem {

    private final String internalId;
    private final String title;
    private final Author author;
    private final Image image;
    private final long dateCreated;

    public FlipboardItem(String internalId, String title, Author author, Image image, long dateCreated) {
        this.internalId = internalId;
        this.title = title;
        this.author = author;
        this.image = image;
        this.dateCreated = dateCreated;
    }

    public String getInternalId$seneca_release() {
        return internalId;
    }

    public String getTitle() {
        return title;
    }

    public Author getAuthor() {
        return author;
    }

    public Image getImage() {
        return image;
    }

    public long getDateCreated() {
        return dateCreated;
    }
}
