/*
 * Bean that holds a member's point totals, experience level, loyalty status and a message, each
 * exposed through a plain getter and setter.
 */
package com.belvevia.Babylon.service.dto.loyalty;

public class TotalPoints {
    /**
     * The four counters are ints, so any that are never set read as zero, while an unset message
     * reads as null.
     */
    private int totalCashPoint;
    private int totalExpPoint;
    private int expPointLevel;
    private int loyaltyStatus;
    private String message;

    public int getTotalCashPoint() {
        return totalCashPoint;
    }

    public void setTotalCashPoint(int totalCashPoint) {
        this.totalCashPoint = totalCashPoint;
    }

    public int getTotalExpPoint() {
        return totalExpPoint;
    }

    public void setTotalExpPoint(int totalExpPoint) {
        this.totalExpPoint = totalExpPoint;
    }

    public int getExpPointLevel() {
        return expPointLevel;
    }

    public void setExpPointLevel(int expPointLevel) {
        this.expPointLevel = expPointLevel;
    }

    public int getLoyaltyStatus() {
        return loyaltyStatus;
    }

    public void setLoyaltyStatus(int loyaltyStatus) {
        this.loyaltyStatus = loyaltyStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
