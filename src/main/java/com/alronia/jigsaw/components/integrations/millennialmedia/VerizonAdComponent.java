package com.alronia.jigsaw.components.integrations.millennialmedia;

/**
 * A Verizon ad slot (layout key "ad_verizon").
 */
public class VerizonAdComponent extends AbstractAdComponent {
}
