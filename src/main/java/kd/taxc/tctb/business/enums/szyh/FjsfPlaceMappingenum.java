/*
 * Maps a zspm number to an organisation-place category ("cityarea", "nocityarea" or "otherarea")
 * through getOrgplaceByzspm. Several numbers share each category.
 */
package kd.taxc.tctb.business.enums.szyh;

public enum FjsfPlaceMappingenum {
    SQ_ZZSFZ("101090101","cityarea"),
    XC_ZZSFZ("101090201","nocityarea"),
    OTHER_ZZSFZ("101090301","otherarea"),
    SQ_XFS("101090103","cityarea"),
    XC_XFS("101090203","nocityarea"),
    OTHER_XFS("101090303","otherarea"),
    ;

    private String zspmNumber;
    private String orgplace;

    FjsfPlaceMappingenum(String zspmNumber, String orgplace){
        this.zspmNumber=zspmNumber;
        this.orgplace=orgplace;
    }

    public String getZspmNumber() {
        return zspmNumber;
    }

    public String getOrgplace() {
        return orgplace;
    }

    public static String getOrgplaceByzspm(String zspm){
        // Linear scan with exact comparison; "101090203" yields "nocityarea", while an unknown or
        // null number finds no match and returns null.
        for (FjsfPlaceMappingenum value : FjsfPlaceMappingenum.values()) {
            if (value.getZspmNumber().equals(zspm)){
                return value.getOrgplace();
            }
        }
        return null;
    }
}
