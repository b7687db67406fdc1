package org.ow2.petals.tools.webconsole.util;

/**
 * The outcomes that the UI beans' actions return to the page navigation.
 */
public enum UIResult {
    /**
     * The value is the outcome string that the page navigation matches.
     */
    SUCCESS("success");

    private final String value;

    UIResult(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
