/*
 * Bean that pairs a member GUID with a QR code value through getters and setters.
 */
package com.belvevia.Babylon.service.dto.loyalty;

import com.google.gson.annotations.SerializedName;

public class QrCode {
    private String memberGuid;
    /**
     * Gson reads and writes this field under the JSON name "QRCode" rather than qrCode, while
     * memberGuid keeps its field name.
     */
    @SerializedName("QRCode")
    private String qrCode;

    public String getMemberGuid() {
        return memberGuid;
    }

    public void setMemberGuid(String memberGuid) {
        this.memberGuid = memberGuid;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
