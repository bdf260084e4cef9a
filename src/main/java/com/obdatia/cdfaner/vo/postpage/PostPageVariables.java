/*
 * Holds the floor value of a post page response and derives a 1-based page number from it. convert
 * gives CDFanerVO.convertJsonToCDFanerVO a JsonToVariables that creates a PostPageVariables and
 * copies a non-null "floor" into it through setFloor, so page is set as a side effect of parsing.
 */
package com.obdatia.cdfaner.vo.postpage;

import android.content.Context;

import com.obdatia.cdfaner.httpclient.JsonToVariables;
import com.obdatia.cdfaner.vo.CDFanerVO;
import com.obdatia.cdfaner.vo.Variables;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPageVariables extends Variables {

    private static final long serialVersionUID = 1L;
    private String floor;
    /**
     * Public and directly writable; setPage and direct writes change page without touching floor,
     * so the two can disagree.
     */
    public int page = 1;

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
        // Falls back to page 1 when the floor is unparseable or zero
        page = 1;
        try {
            // Examples: "12" gives 12, "-3" gives -3 because only zero is replaced, and null or
            // "abc" throw NumberFormatException and land in the catch.
            page = Integer.valueOf(floor);
            if (page == 0)
                page = 1;
        } catch (Exception e) {
            page = 1;
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public static CDFanerVO<Variables> convert(Context context,
                                               JSONObject response, CDFanerVO<Variables> cdfaner) {
        return CDFanerVO.convertJsonToCDFanerVO(context, response, cdfaner,
                new JsonToVariables<Variables>() {
                    @Override
                    public Variables getVariableInstance() {
                        return new PostPageVariables();
                    }

                    @Override
                    public Variables convert(Variables obj,
                                             JSONObject variablesJson) {
                        // An absent or JSON-null floor skips setFloor, leaving floor null and page
                        // at its initial 1; a JSONException from getString is swallowed with the
                        // same result.
                        if (variablesJson.has("floor")
                                && !variablesJson.isNull("floor")) {
                            try {
                                ((PostPageVariables) obj)
                                        .setFloor(variablesJson
                                                .getString("floor"));
                            } catch (JSONException e) {
                            }
                        }
                        return obj;
                    }
                });
    }
}
