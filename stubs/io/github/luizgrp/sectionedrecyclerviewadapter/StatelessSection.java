// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter's StatelessSection (not served on
// Maven Central): a section with a header layout and an item layout.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }

    public StatelessSection(int itemResourceId) {
        super(null, itemResourceId);
    }
}
