/*
 * Names the document kinds, each with a one-letter code. fromCode maps a code back to its kind and
 * returns null for a null or unknown code. The letters have other meanings in DocumentType; for
 * example, X is PAYMENT_TEMPLATE here but PURCHASE there.
 */
package com.beldetec.budget.document;

public enum DocumentKind {

    LOAN("L"),
    TRANSACTION("T"),
    TRANSFER("R"),
    EXCHANGE("E"),
    PURCHASE("P"),
    PAYMENT_TEMPLATE("X"),
    BUDGET("B"),
    TASK("K");

    final private String code;

    private DocumentKind(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DocumentKind fromCode(String code) {
        if(code != null) {
            for (DocumentKind kind : values()) {
                if(code.equals(kind.code)) {
                    return kind;
                }
            }
        }
        return null;
    }
}
