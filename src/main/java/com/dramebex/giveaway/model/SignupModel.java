/*
 * Carries the details gathered at sign-up, including a provider id and a sign-up type.
 */
package com.dramebex.giveaway.model;

public class SignupModel
{
    public String providerId;
    public String email;
    public String name;
    public String phone;
    public String profilePicUrl;
    public String signupType;
}
