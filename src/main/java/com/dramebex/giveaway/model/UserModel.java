/*
 * Holds a user's profile, wallet balance and count of comments left; the alarm service reads its
 * id.
 */
package com.dramebex.giveaway.model;

public class UserModel
{
    public int id = 0;
    public String email;
    public String name;
    public String profile_pic_url = "";
    public double wallet_amount = 0.00;
    public int comments_left = 0;
}
