/*
 * Holds a user's login credentials and tokens as plain public fields.
 */
package com.belvevia.Babylon.dto;

public class User {
    public String username;
    public String password;
    public String facebookToken;
    public String accessToken;
}
