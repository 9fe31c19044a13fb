/*
 * Extends a competition with an ad image, a redirect link and button text, for timed alarms.
 */
package com.dramebex.giveaway.model;

public class AlarmModel extends CompetitionModel
{
    public String ad_image = "";
    public String redirect_url = "";
    public String button_text = "";
}
