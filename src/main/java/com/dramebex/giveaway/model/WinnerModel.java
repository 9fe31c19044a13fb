/*
 * Holds one winner entry linking a user to a competition, with a position and a prize amount.
 */
package com.dramebex.giveaway.model;

public class WinnerModel
{
    public int id = 0;
    public int user_id = 0;
    public int competition_id = 0;
    public int position = 0;
    public String competition_name;
    public String user_name;
    public String amount;
}
