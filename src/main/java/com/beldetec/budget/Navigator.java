package com.beldetec.budget;

/**
 * A screen that MainActivity opens into its content container and keeps as the current one. Every
 * screen is a titled page: its title doubles as the fragment tag and back stack name.
 */
public interface Navigator extends TitledScreen {
}
