/*
 * Holds one SMS parsing rule: its type, the text to match, and the chosen category, account or
 * currency as a nullable id with display names. Every setter except setPriority and
 * setCurrencyName sets modified, which RowAdapter checks before filling the editor widgets.
 * Nothing here clears modified, and id has no setter, so it stays 0 unless set elsewhere.
 */
package com.beldetec.budget.roster;

public class RuleItem {
    private long id;
    private String text;
    /**
     * Fixed by the constructor, since there is no setter.
     */
    private RuleType type;
    /**
     * Boxed so that null means nothing chosen; RowAdapter treats a null id as an incomplete rule
     * and shows a prompt.
     */
    private Long categoryId;
    private Long accountId;
    private Long currencyId;
    private String categoryName;
    private String accountName;
    private String currencyCode;
    private String currencyName;
    /**
     * Set by most setters and never reset here, so once one edit has happened it stays true.
     */
    private boolean modified = false;
    private int priority = 0;

    public RuleItem(RuleType type) {
        this.type = type;
    }

    public enum RuleType {
        TERMINATE,
        REQUIRED,
        CATEGORY,
        ACCOUNT,
        CURRENCY,
    }

    public long getId() {
        return id;
    }

    public boolean isModified() {
        return modified;
    }

    public RuleType getType() {
        return type;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.modified = true;
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.modified = true;
        this.accountName = accountName;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.modified = true;
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.modified = true;
        this.categoryName = categoryName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.modified = true;
        this.text = text;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.modified = true;
        this.currencyId = currencyId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.modified = true;
        this.currencyCode = currencyCode;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Does not set modified, so a change that only touches priority leaves the editor showing its
     * defaults.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    /**
     * Does not set modified, unlike setCurrencyCode.
     */
    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }
}
