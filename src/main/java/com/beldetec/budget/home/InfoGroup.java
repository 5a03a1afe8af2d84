/*
 * A header record for one group in the home info list: the title and id the adapter shows,
 * optional time bounds, a progress value, and a child list created on first read.
 */
package com.beldetec.budget.home;

import java.util.ArrayList;

public class InfoGroup {

    public ArrayList<InfoItem> children;

    public String title;
    public int id;
    public String subtitle;
    public Long timeFrom;
    public Long timeTo;
    public Long timeDue;
    public Long timeEnd;
    public int progress;

    public InfoGroup(){

    }
    public InfoGroup(int id, String title){
        this.id=id;
        this.title=title;
    }


    public ArrayList<InfoItem> getChildren() {
        if(children == null){
            children = new ArrayList<InfoItem>();
        }

        return children;
    }
}
