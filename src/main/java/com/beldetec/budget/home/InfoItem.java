/*
 * Holds one row of the home info list: the texts shown, an optional icon, timing strings, ids that
 * point at accounts or documents, and fields that turn row actions on or off. Every constructor
 * except the empty one chains to the seven-argument form, which sets the id and text fields, and
 * then adds the fields one kind of row needs.
 */
package com.beldetec.budget.home;

import com.beldetec.budget.document.DocumentKind;

import java.util.ArrayList;

public class InfoItem {
    public Long sourceId;
    public Long folderId;
    public Long accountId;
    public Long categoryId;
    public Long transferId;
    public Long ownerId;
    public String info;
    public String details;
    public String memo;

    public String note;
    public String tag;
    public String currency;
    public String sum;
    public String time1;
    public String time2;
    public String time3;
    public Long linkId;
    public Long refId;
    public String linkName;

    public long timeStamp;

    public long id;
    public String folderName;
    public int iconRes;
    public boolean iconTinted;
    /**
     * Zero, the default, means the row shows no add button.
     */
    public long addId;
    public long returnId;
    /**
     * Null hides the return button; any value, false included, shows it.
     */
    public Boolean canReturn;
    public String processName;

    public long removeId;
    /**
     * Compared with notification type codes to decide whether the process and remove buttons
     * appear.
     */
    public String actionType;

    public long repeatId;
    public String repeatRule;
    public DocumentKind kind;
    public ArrayList<InfoItem> subItems;
   /**
    * Starts empty so the prefix stays hidden until one is set.
    */
   public String prefix="";
   public int prefixIndent=0;
   public boolean marked=false;

    /**
     * The row's progress bar shows only when this is above zero.
     */
    public int progressValue;

    public InfoItem(){

    }
    public InfoItem(long id, String info, String sum, String details, String time1, String time2, String time3){

        this.id=id;
        this.info=info;
        this.sum=sum;
        this.details=details;
        this.time1=time1;
        this.time2=time2;
        this.time3=time3;
    }
    public InfoItem(long id, String info, String sum){

        this(id,info,sum,null, null, null, null);
    }

    public InfoItem(long id, String info, String sum, int iconRes, boolean iconTinted, Long dateLinkId, String dateLinkName) {

        this(id,info,sum,null, null, null, null);
        this.iconRes = iconRes;
        this.iconTinted = iconTinted;
        linkId = dateLinkId;
        linkName = dateLinkName;
    }

    public InfoItem(long id, String info, String sum, long repeatId, String repeatRule) {

        this(id,info,sum,null, null, null, null);
        this.repeatId = repeatId;
        this.repeatRule = repeatRule;
    }

    /**
     * The linkId argument goes into refId, not linkId, so it does not make the row clickable as a
     * link.
     */
    public InfoItem(long id, String info, String sum, DocumentKind kind, long linkId,int iconRes, boolean iconTinted) {

        this(id,info,sum,null, null, null, null);
        this.kind = kind;
        this.refId = linkId;
        this.iconRes = iconRes;
        this.iconTinted = iconTinted;
    }

    /**
     * The sum is left null, so a row built here shows no sum.
     */
    public InfoItem(long id, String info,  DocumentKind kind, long linkId, String actionType, Long userId) {

        this(id,info,null,null, null, null, null);
        this.kind = kind;
        this.refId = linkId;
        this.actionType = actionType;
        this.ownerId = userId;
    }
    public InfoItem(long id, String info, String sum, String details){

        this(id,info,sum,details, null, null, null);
    }

    public InfoItem(long id, String info, String sum, String details, long addId, long returnId,
                    DocumentKind kind, long removeId, String processName){
        this(id,info,sum,details, null, null, null);
        this.addId=addId;
        this.kind=kind;
        this.returnId=returnId;
        this.removeId=removeId;
        this.processName=processName;
    }
}
