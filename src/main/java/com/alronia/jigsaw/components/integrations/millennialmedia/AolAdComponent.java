package com.alronia.jigsaw.components.integrations.millennialmedia;

/**
 * An AOL ad slot (layout key "ad_aol").
 */
public class AolAdComponent extends AbstractAdComponent {
}
