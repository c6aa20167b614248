/*
 * Bean that pairs a member GUID with that member's activity count through getters and setters; a
 * count that is never set reads as zero, the default for an int field.
 */
package com.belvevia.Babylon.service.dto.loyalty;

public class ActivityCount {
    private String memberGuid;
    private int activityCount;

    public String getMemberGuid() {
        return memberGuid;
    }

    public void setMemberGuid(String memberGuid) {
        this.memberGuid = memberGuid;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(int activityCount) {
        this.activityCount = activityCount;
    }
}
