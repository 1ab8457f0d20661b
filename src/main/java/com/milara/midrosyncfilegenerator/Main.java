package com.milara.midrosyncfilegenerator;

/**
 * Plain launcher that hands off to App.main.
 */
public class Main {
    /**
     * MILARA SYNC FILE GENERATOR
     * <p>
     * This program allows you to create your own sync files for Milara
     */
    public static void main(String[] args) {
        App.main(args);
    }
}
