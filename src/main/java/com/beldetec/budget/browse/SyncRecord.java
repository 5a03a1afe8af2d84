package com.beldetec.budget.browse;

/**
 * A plain record of nullable fields that carries the parameters a screen is opened with
 * (MainActivity.openScreenWithParams and its variants hand it to Navigator.setSheetListener before
 * the screen starts). A null field means "not given"; each screen copies the fields it knows into
 * its arguments bundle and removes the keys of the null ones.
 * <p>
 * The fields keep their generic names whatever they carry, for example:
 * <ul>
 * <li>editors: recordId is the row to open, serverId the parent folder, deleted the copy request,
 * createdAt the payment template a new document is made from, parentId the task a purchase is
 * made for;</li>
 * <li>the currency rate list: recordId and name are the currency id and literal code;</li>
 * <li>journal and document list filters: amount and accountId are the period start and end,
 * note the type, version and description the currency, parentId and color the life event,
 * sortOrder and icon the category, startDate and endDate the account, categoryId and tag the
 * party, lastSync and owner the goods;</li>
 * <li>document editors also take a party (categoryId, tag), a currency (version, description),
 * an amount as text (note) and the "I return money" flag of a loan (active);</li>
 * <li>reports: flags is the id of the saved report settings.</li>
 * </ul>
 */
public class SyncRecord {

    /**
     * Every field is a boxed or reference type, so that null can stand for a parameter that was
     * not given.
     */
    public Long recordId;

    public Long serverId;

    public Long parentId;

    public Long createdAt;

    public Long version;

    public Long lastSync;

    public Long flags;

    public Long sortOrder;

    public Long amount;

    public Long accountId;

    public Long categoryId;

    public Long startDate;

    public Boolean deleted;

    public Boolean active;

    public String name;

    public String description;

    public String note;

    public String color;

    public String icon;

    public String tag;

    public String owner;

    /**
     * Holds text, unlike startDate, which holds a number.
     */
    public String endDate;

}
