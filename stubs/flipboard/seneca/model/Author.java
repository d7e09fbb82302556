// Stand-in for Flipboard Seneca SDK's Author model (never served on Maven Central).
package flipboard.seneca.model;

public final class Author {

    private final String name;

    public Author(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
