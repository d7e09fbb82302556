// Stand-in for Flipboard Seneca SDK's Image model (never served on Maven Central): an image URL
// with its width and its alternates of other widths.
package flipboard.seneca.model;

import java.util.List;

public final class Image {

    private final String url;
    private final int width;
    private final List<Image> alternates;

    public Image(String url, int width, List<Image> alternates) {
        this.url = url;
        this.width = width;
        this.alternates = alternates;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public List<Image> getAlternates() {
        return alternates;
    }
}
