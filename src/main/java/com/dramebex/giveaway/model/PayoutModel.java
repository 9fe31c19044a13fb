/*
 * Holds one payout record for a user, with the amount, status and payment details kept as strings.
 */
package com.dramebex.giveaway.model;

public class PayoutModel
{
    public int id = 0;
    public int user_id = 0;
    public String payout_dt;
    public String payout_amount;
    public String status;
    public String pay_comments;
    public String pay_type;
    public String mobile;
    public String transaction_id;

}
