/*
 * Holds one competition. It is Serializable so the alarm service can pass it as an intent extra,
 * and its remaining_ts is counted down by one each second.
 */
package com.dramebex.giveaway.model;

import java.io.Serializable;

public class CompetitionModel implements Serializable
{
    public String joined = "1";
    public String status = "ongoing";
    public int id = 0;
    public long remaining_ts = 0;
    public String name = null;
    public String description = null;
    public String remainingTime = null;
    public String price = null;
    public String member_price_json = null;
}
